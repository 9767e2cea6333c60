/*
 * Posts message notifications built from parsed push payloads. Each post first makes sure the
 * channel exists. It then builds a tap PendingIntent aimed at a sanitized destination through
 * NotificationTapDestination. Before notify, it checks the runtime permission again on API 33 and
 * above. areNotificationsEnabled() uses the same permission check plus the system-level switch.
 */
package ru.solrilor.notifications.notifications

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.solrilor.notifications.R

object NotificationHelper {
    const val CHANNEL_ID = "solrilor_messages"

    private const val NOTIFICATION_ID_BASE = 41001

    fun ensureChannel(context: Context) {
        // Without a NotificationManager, the method quietly does nothing.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notification_channel_description)
        }
        // The channel is created again on every post. Android accepts this for an ID that already
        // exists.
        manager.createNotificationChannel(channel)
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        // Below API 33 there is no runtime permission, so only the system notification switch
        // decides the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * The lint check is suppressed because the permission check before notify() is done by hand
     * further down.
     */
    @SuppressLint("MissingPermission")
    fun showMessageNotification(
        context: Context,
        payload: SolriLorPushPayload,
        destination: Uri,
    ) {
        // Makes sure the channel exists before the builder below uses CHANNEL_ID.
        ensureChannel(context)
        val tapIntent = NotificationTapDestination.buildTapIntent(context, destination)
        // Each destination gets its own request code, so taps on different URLs keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent that already
        // exists with the same code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NotificationTapDestination.pendingIntentRequestCode(destination),
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(payload.title)
            .setContentText(payload.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(payload.body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Without the permission the notification is built but never posted, and no error is
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }

        // The ID is the base plus the low 16 bits of the payload hash, so it falls between 41001
        // and 106536. A hash of 0x12345678 gives 41001 + 0x5678 (22136), which is 63137. Equal
        // payloads get the same ID, so the later one replaces the earlier one.
        NotificationManagerCompat.from(context).notify(
            NOTIFICATION_ID_BASE + (payload.hashCode() and 0xFFFF),
            notification,
        )
    }
}
