/*
 * Builds the intent that opens MainActivity when a notification is tapped. It also turns an
 * incoming intent back into a URL to load. resolveLoadUrl() picks a raw URL from the explicit
 * destination extra or the FCM "url" extra. sanitizeDestination() then passes it through
 * SolriLorUrlSafety. Disallowed URLs and URLs with an empty or root path are replaced with the
 * shell entry URL.
 */
package ru.solrilor.notifications.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import ru.solrilor.notifications.MainActivity
import ru.solrilor.notifications.webview.SolriLorShellUrls

object NotificationTapDestination {
    const val ACTION_OPEN_FROM_NOTIFICATION =
        "ru.solrilor.notifications.action.OPEN_FROM_NOTIFICATION"
    const val EXTRA_DESTINATION_URL = "ru.solrilor.notifications.extra.DESTINATION_URL"
    const val FCM_DATA_URL_EXTRA = "url"

    fun buildTapIntent(context: Context, destination: Uri): Intent {
        return Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN_FROM_NOTIFICATION
            putExtra(EXTRA_DESTINATION_URL, destination.toString())
            // CLEAR_TOP and SINGLE_TOP reuse a running MainActivity at the top of the stack
            // instead of stacking a new one. NEW_TASK lets the intent start from outside an
            // activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    fun pendingIntentRequestCode(destination: Uri): Int = destination.toString().hashCode()

    fun resolveLoadUrl(
        intent: Intent?,
        origin: String = SolriLorUrlSafety.DEFAULT_ORIGIN,
    ): String? {
        val data = intent ?: return null
        val fcmUrl = data.getStringExtra(FCM_DATA_URL_EXTRA)?.trim()?.takeIf { it.isNotEmpty() }
        val hasDestinationExtra = data.hasExtra(EXTRA_DESTINATION_URL)
        val isNotificationTap = data.action == ACTION_OPEN_FROM_NOTIFICATION

        // An intent with no tap action, no destination extra and no non-blank "url" extra returns
        // null, so an ordinary launch does not change the loaded page.
        if (!isNotificationTap && !hasDestinationExtra && fcmUrl == null) return null

        // The explicit destination extra takes priority over the FCM "url" extra. A null raw value
        // still goes to sanitizeDestination, which swaps in its fallback.
        val raw = when {
            hasDestinationExtra -> data.getStringExtra(EXTRA_DESTINATION_URL)
            isNotificationTap -> data.getStringExtra(EXTRA_DESTINATION_URL) ?: fcmUrl
            else -> fcmUrl
        }

        return sanitizeDestination(raw, origin)
    }

    fun sanitizeDestination(
        rawUrl: String?,
        origin: String = SolriLorUrlSafety.DEFAULT_ORIGIN,
    ): String {
        val uri = SolriLorUrlSafety.resolveDestination(rawUrl, origin)
        if (!SolriLorUrlSafety.isAllowed(uri, origin)) {
            return SolriLorShellUrls.entryUrl(origin)
        }
        val path = uri.path.orEmpty()
        if (path.isEmpty() || path == "/") {
            return SolriLorShellUrls.entryUrl(origin)
        }
        return uri.toString()
    }
}
