/*
 * Receives FCM callbacks. A completed registration is recorded in the shared store and passed on
 * to the auto-push registrar, and each incoming message becomes a payload shown as a notification.
 * Token refreshes are ignored.
 */
package ru.solrilor.notifications.firebase

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.solrilor.notifications.R
import ru.solrilor.notifications.notifications.NotificationHelper
import ru.solrilor.notifications.notifications.PushPayloadParser
import ru.solrilor.notifications.notifications.SolriLorUrlSafety
import ru.solrilor.notifications.registration.DurableAutoPushRegistrar

class SolriLorFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = Unit

    override fun onRegistered(installationId: String) {
        // The store is updated first, so for a non-blank id it already reports READY when
        // onFidReady runs. A blank id leaves the store FAILED.
        FcmRegistrationStore.getInstance(applicationContext).markRegistered(installationId)
        DurableAutoPushRegistrar.getInstance(applicationContext).onFidReady()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The notification part's title and body are passed along with string-resource defaults,
        // and the URL is resolved separately before display.
        val payload =
            PushPayloadParser.parse(
                data = message.data,
                notificationTitle = message.notification?.title,
                notificationBody = message.notification?.body,
                defaultTitle = getString(R.string.notification_default_title),
                defaultBody = getString(R.string.notification_default_body),
            )
        val destination = SolriLorUrlSafety.resolveDestination(payload.url)
        NotificationHelper.showMessageNotification(
            context = applicationContext,
            payload = payload,
            destination = destination,
        )
    }
}
