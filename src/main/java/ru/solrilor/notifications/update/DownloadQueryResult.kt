package ru.solrilor.notifications.update

import android.net.Uri

/** Результат чтения статуса загрузки. */
data class DownloadQueryResult(
    val status: DownloadQueryStatus,
    val localUri: Uri? = null,
    val bytesDownloaded: Long = -1L,
    val totalBytes: Long = -1L,
    val reason: Int = -1,
)
