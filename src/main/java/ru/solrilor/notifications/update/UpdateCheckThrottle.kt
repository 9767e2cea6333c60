/*
 * Decides whether an automatic update check can be skipped because the previous check falls inside
 * the throttle window.
 */
package ru.solrilor.notifications.update

object UpdateCheckThrottle {
    fun shouldSkipBecauseFresh(
        forceCheck: Boolean,
        lastCheckAtMs: Long,
        nowMs: Long,
        throttleMs: Long = UpdateConstants.CHECK_THROTTLE_MS,
    ): Boolean {
        // A forced check, or a zero or negative timestamp (no check recorded), never skips.
        if (forceCheck || lastCheckAtMs <= 0L) {
            return false
        }
        return (nowMs - lastCheckAtMs) < throttleMs
    }
}
