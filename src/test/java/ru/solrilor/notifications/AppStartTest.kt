/*
 * Checks what application startup leaves behind under Robolectric: both notification channels
 * exist, and the update coordinator and the push registrar each hand back one shared instance. The
 * second test calls onCreate twice. The first call runs without a configured FirebaseApp, and the
 * registration store stays CONNECTING. The second runs after Firebase is initialized, and the
 * background registration attempt must settle on FAILED. TestSingletons.reset runs after each test
 * and clears the process-wide instances, so the next test's startup builds them again.
 */
package ru.solrilor.notifications

import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.solrilor.notifications.firebase.FcmReadiness
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.notifications.NotificationHelper
import ru.solrilor.notifications.registration.DurableAutoPushRegistrar
import ru.solrilor.notifications.update.UpdateCoordinator
import ru.solrilor.notifications.update.UpdateNotificationHelper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun tearDown() = TestSingletons.reset()

    @Test
    fun startCreatesBothChannelsAndTheSingletons() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric already ran the application's onCreate while building the environment, so
        // the channels are expected without calling it here.
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel(NotificationHelper.CHANNEL_ID))
        assertNotNull(manager.getNotificationChannel(UpdateNotificationHelper.CHANNEL_ID))
        assertSame(UpdateCoordinator.getInstance(app), UpdateCoordinator.getInstance(app))
        assertSame(DurableAutoPushRegistrar.getInstance(app), DurableAutoPushRegistrar.getInstance(app))
    }

    @Test
    fun startRunsFcmRegistrationOnlyWhenFirebaseIsConfigured() {
        val app = RuntimeEnvironment.getApplication() as SolriLorNotificationsApp
        val store = FcmRegistrationStore.getInstance(app)
        app.onCreate()
        // Without a configured FirebaseApp, onCreate does not move readiness away from CONNECTING.
        assertEquals(FcmReadiness.CONNECTING, store.snapshot().readiness)

        // As Firebase's init provider would; FCM itself is out of reach, so the attempt ends failed.
        FirebaseApp.initializeApp(app)
        app.onCreate()
        waitFor { store.snapshot().readiness != FcmReadiness.CONNECTING }
        assertEquals(FcmReadiness.FAILED, store.snapshot().readiness)
    }
}
