/*
 * Decides whether a download counts as stalled from the phase, the time since it started, the
 * query status and the byte count. It also turns byte counts into a percentage that shows 100 only
 * when complete.
 */
package ru.solrilor.notifications.update

/** Detects APK downloads that stay active without byte progress for too long. */
object UpdateStallPolicy {
    const val DEFAULT_STALL_THRESHOLD_MS = UpdateConstants.DOWNLOAD_STALL_THRESHOLD_MS

    fun shouldFailAsStalled(
        phase: UpdatePhase,
        downloadStartedAtMs: Long,
        nowMs: Long,
        queryStatus: DownloadQueryStatus,
        bytesDownloaded: Long,
        thresholdMs: Long = DEFAULT_STALL_THRESHOLD_MS,
    ): Boolean {
        if (phase != UpdatePhase.DOWNLOADING) return false
        // A missing start time never counts as a stall.
        if (downloadStartedAtMs <= 0L) return false
        if (nowMs - downloadStartedAtMs < thresholdMs) return false

        return when (queryStatus) {
            DownloadQueryStatus.SUCCESSFUL,
            DownloadQueryStatus.FAILED,
            -> false
            DownloadQueryStatus.PENDING,
            DownloadQueryStatus.UNKNOWN,
            -> true
            // A running download stalls only if no bytes arrived.
            DownloadQueryStatus.RUNNING -> bytesDownloaded <= 0L
        }
    }

    fun progressPercent(bytesDownloaded: Long, totalBytes: Long): Int? {
        if (bytesDownloaded < 0L || totalBytes <= 0L) return null
        if (bytesDownloaded >= totalBytes) return 100
        // For example, 999 of 1000 bytes gives 99, not 100.
        return ((bytesDownloaded * 100L) / totalBytes).toInt().coerceIn(0, 99)
    }
}
