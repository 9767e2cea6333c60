/*
 * Posts one local notification that opens MainActivity with the update-focus extra, and removes it
 * again by the same ID. showUpdateReady creates the channel itself first, so callers need no setup
 * step. UPDATE_NOTIFICATION_ID serves as both the notification ID and the PendingIntent request
 * code. On Android 13 and later, posting is skipped without error when the notification permission
 * is missing.
 */
package ru.solrilor.notifications.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.solrilor.notifications.MainActivity
import ru.solrilor.notifications.R

/** Local notification when an update APK is ready. */
object UpdateNotificationHelper {
    const val CHANNEL_ID = "solrilor_updates"

    /**
     * Creating a channel that already exists only refreshes its name and description, so calling
     * this on every show is harmless.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.update_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.update_notification_channel_description)
            }
        manager.createNotificationChannel(channel)
    }

    fun showUpdateReady(context: Context) {
        ensureChannel(context)
        val intent =
            Intent(context, MainActivity::class.java).apply {
                // With both flags, an existing MainActivity on top receives the intent through
                // onNewIntent instead of starting a new instance.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(UpdateConstants.EXTRA_FOCUS_UPDATE, true)
            }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that has the same
        // request code.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(context, UpdateConstants.UPDATE_NOTIFICATION_ID, intent, flags)
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.update_notification_ready_body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
        // The check runs after building, so a denied permission drops the notification silently
        // and the caller is not told.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationManagerCompat.from(context).notify(UpdateConstants.UPDATE_NOTIFICATION_ID, notification)
    }

    /**
     * Uses the same ID as showUpdateReady, so it removes exactly that notification if it is shown.
     */
    fun cancelUpdateReady(context: Context) {
        NotificationManagerCompat.from(context).cancel(UpdateConstants.UPDATE_NOTIFICATION_ID)
    }
}
