/*
 * Sets up the process at startup: it creates both notification channels and the registrar and
 * update singletons, then runs FCM registration off the main thread, but only when a default
 * Firebase app exists.
 */
package ru.solrilor.notifications

import android.app.Application
import android.content.Context
import java.util.concurrent.Executors
import ru.solrilor.notifications.firebase.FcmRegistrationCoordinator
import ru.solrilor.notifications.firebase.FcmRegistrationStore
import ru.solrilor.notifications.firebase.isFirebaseAppConfigured
import ru.solrilor.notifications.notifications.NotificationHelper
import ru.solrilor.notifications.registration.DurableAutoPushRegistrar
import ru.solrilor.notifications.update.UpdateCoordinator
import ru.solrilor.notifications.update.UpdateNotificationHelper

class SolriLorNotificationsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannel(this)
        UpdateNotificationHelper.ensureChannel(this)
        DurableAutoPushRegistrar.getInstance(this)
        UpdateCoordinator.getInstance(this)
        kickOffFcmRegistration()
    }

    private fun kickOffFcmRegistration() {
        if (!isFirebaseAppConfigured()) return

        val store = FcmRegistrationStore.getInstance(this)
        // A one-off single-thread executor keeps the blocking registration (up to 30 s for the FCM
        // call plus 8 s of polling) out of onCreate. Calling shutdown right after execute still
        // lets the queued task finish, and then the thread ends.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            FcmRegistrationCoordinator(store = store)
                .ensureRegistered()
        }
        executor.shutdown()
    }
}
