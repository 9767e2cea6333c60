/*
 * Turns an FCM data map plus optional notification fields into a SolriLorPushPayload.
 */
package ru.solrilor.notifications.notifications

object PushPayloadParser {
    fun parse(
        data: Map<String, String>,
        notificationTitle: String? = null,
        notificationBody: String? = null,
        defaultTitle: String,
        defaultBody: String,
    ): SolriLorPushPayload {
        // Title and body are each taken from the data map first, then the notification field, then
        // the default. A value that is blank after trimming counts as missing.
        val title = data["title"]?.trim().takeIf { !it.isNullOrEmpty() }
            ?: notificationTitle?.trim().takeIf { !it.isNullOrEmpty() }
            ?: defaultTitle

        val body = data["body"]?.trim().takeIf { !it.isNullOrEmpty() }
            ?: notificationBody?.trim().takeIf { !it.isNullOrEmpty() }
            ?: defaultBody

        // Type and url become null when absent or blank. The url is trimmed but not checked here.
        val type = data["type"]?.trim()?.takeIf { it.isNotEmpty() }
        val rawUrl = data["url"]?.trim()?.takeIf { it.isNotEmpty() }

        return SolriLorPushPayload(
            title = title,
            body = body,
            type = type,
            url = rawUrl,
        )
    }
}
