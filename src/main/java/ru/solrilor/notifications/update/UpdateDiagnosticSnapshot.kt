/*
 * Records one point-in-time state of an update: stage, expected version, download status and byte
 * counts, with progress derivable from them.
 */
package ru.solrilor.notifications.update

data class UpdateDiagnosticSnapshot(
    val stage: UpdateDiagnosticStage,
    val expectedVersionCode: Int? = null,
    val expectedVersionName: String? = null,
    val downloadId: Long? = null,
    val downloadStatus: DownloadQueryStatus? = null,
    val reason: Int? = null,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null,
    val updatedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * Yields null unless both byte counts are present; otherwise UpdateStallPolicy computes the
     * percentage.
     */
    fun progressPercent(): Int? =
        if (downloadedBytes != null && totalBytes != null) {
            UpdateStallPolicy.progressPercent(bytesDownloaded = downloadedBytes, totalBytes = totalBytes)
        } else {
            null
        }
}
