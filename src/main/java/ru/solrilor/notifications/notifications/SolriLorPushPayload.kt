/*
 * A parsed push message: title and body are always set, while type and url may be null.
 */
package ru.solrilor.notifications.notifications

data class SolriLorPushPayload(
    val title: String,
    val body: String,
    val type: String?,
    val url: String?,
)
