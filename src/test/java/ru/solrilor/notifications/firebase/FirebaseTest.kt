/*
 * Tests push delivery and FID registration without reaching Firebase servers. A data message is
 * passed straight to the messaging service. The posted notification is then checked for its
 * channel, its texts, and a tap intent carrying the absolute destination URL.
 * FcmRegistrationCoordinator, FcmRegistrationStore and FidProvider are built with injected hooks
 * for the Firebase check, the registration call, persistence and the sleeper. With these hooks,
 * success, a thrown error, a timeout and a blank FID each end in a known readiness.
 */
package ru.solrilor.notifications.firebase

import android.Manifest
import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.solrilor.notifications.MainActivity
import ru.solrilor.notifications.R
import ru.solrilor.notifications.TestSingletons
import ru.solrilor.notifications.notifications.NotificationHelper
import ru.solrilor.notifications.notifications.NotificationTapDestination

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(SolriLorFirebaseMessagingService::class.java)

    @After
    fun tearDown() = TestSingletons.reset()

    @Test
    fun pushMessageBecomesANotificationThatOpensTheSanitizedDestination() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The relative url resolves against the site origin, and with no title in the data the
        // default title is used.
        service.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf("body" to "Урок в 10:00", "url" to "/student/lessons/7")).build())

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(NotificationHelper.CHANNEL_ID, posted.channelId)
        assertEquals(app.getString(R.string.notification_default_title), posted.extras.getString("android.title"))
        assertEquals("Урок в 10:00", posted.extras.getString("android.text"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("https://lessons-app.example/student/lessons/7", tap.getStringExtra(NotificationTapDestination.EXTRA_DESTINATION_URL))
    }

    @Test
    fun registrationStoresTheFidDeliveredByOnRegistered() {
        FirebaseApp.initializeApp(app)
        val store = FcmRegistrationStore.getInstance(app)
        // The registration hook delivers the FID through onRegistered; its surrounding spaces are
        // trimmed before it is stored.
        val snapshot = FcmRegistrationCoordinator(store, registerWithFcm = { service.onRegistered(" fid-42 ") }).ensureRegistered()

        assertEquals(FcmRegistrationStore.Snapshot(FcmReadiness.READY, "fid-42"), snapshot)
        assertEquals("fid-42", store.requireRegisteredFidForPairing())
        // A new store built from the app reads the same FID back, so it was persisted, not only
        // held in memory.
        assertEquals("fid-42", FcmRegistrationStore.create(app).snapshot().registeredFid)
        assertEquals(FidResult.Ready("fid-42"), FidProvider(store).obtain())
    }

    @Test
    fun registrationEndsFailedWithoutFirebaseOnErrorAndOnTimeout() {
        val store = FcmRegistrationStore.create(app)
        // Without a FirebaseApp the coordinator fails at once, and the provider reports that
        // Firebase is not configured.
        assertEquals(FcmReadiness.FAILED, FcmRegistrationCoordinator(store).ensureRegistered().readiness)
        assertEquals(FidResult.FirebaseNotConfigured, FidProvider(store).obtain())

        val failing = FcmRegistrationCoordinator(store, isFirebaseConfigured = { true }, registerWithFcm = { error("no play services") })
        assertEquals(FcmReadiness.FAILED, failing.ensureRegistered().readiness)

        var slept = 0L
        // A hook that never delivers a FID makes the coordinator sleep in 10 ms steps until the 30
        // ms wait runs out, then fail.
        val silent = FcmRegistrationCoordinator(
            store,
            isFirebaseConfigured = { true },
            registerWithFcm = {},
            waitForRegisteredMs = 30,
            sleepMs = 10,
            sleeper = { slept += it; Thread.sleep(it) },
        )
        assertEquals(FcmReadiness.FAILED, silent.ensureRegistered().readiness)
        assertTrue(slept > 0)
        assertNull(store.requireRegisteredFidForPairing())
    }

    @Test
    fun storeTreatsABlankFidAsFailureAndKeepsTheEarlierOne() {
        val persisted = mutableListOf<String>()
        // The persisted FID is trimmed when loaded, but readiness starts at CONNECTING, so pairing
        // gets no FID yet.
        val store = FcmRegistrationStore(getPersistedFid = { " old " }, persistFid = { persisted += it })
        assertEquals(FcmRegistrationStore.Snapshot(FcmReadiness.CONNECTING, "old"), store.snapshot())
        assertNull(store.requireRegisteredFidForPairing())
        // A blank FID fails registration and is not persisted, and the provider reports
        // registration_failed.
        store.markRegistered("  ")
        assertEquals(FcmReadiness.FAILED, store.snapshot().readiness)
        assertTrue(persisted.isEmpty())
        assertEquals(FidResult.Failed("registration_failed"), FidProvider(store, isFirebaseConfigured = { true }).obtain())
        // Returning to CONNECTING changes the provider's answer to not registered yet.
        store.markConnecting()
        assertEquals(FidResult.NotRegisteredYet, FidProvider(store, isFirebaseConfigured = { true }).obtain())
        assertFalse(store.snapshot().readiness == FcmReadiness.READY)
    }
}
