/*
 * Holds at most one destination URL, waiting to be loaded later. set() overwrites any earlier
 * value. consume() returns the value and clears it, and @Volatile makes writes visible to other
 * threads.
 */
package ru.solrilor.notifications.notifications

class PendingNotificationDestination {
    @Volatile
    private var pendingUrl: String? = null

    fun set(url: String) {
        pendingUrl = url
    }

    fun hasPending(): Boolean = pendingUrl != null

    fun peek(): String? = pendingUrl

    fun consume(): String? {
        val url = pendingUrl
        pendingUrl = null
        return url
    }

    fun clear() {
        pendingUrl = null
    }
}
