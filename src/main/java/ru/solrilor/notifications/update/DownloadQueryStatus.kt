/*
 * Download states carried in DownloadQueryResult.status, including UNKNOWN.
 */
package ru.solrilor.notifications.update

enum class DownloadQueryStatus {
    PENDING,
    RUNNING,
    SUCCESSFUL,
    FAILED,
    UNKNOWN,
}
