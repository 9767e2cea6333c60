package ru.solrilor.notifications.update

/**
 * Fetch outcome: the raw JSON body, or a reason code such as "http_404".
 */
sealed class UpdateManifestFetchResult {
    data class Ok(
        val rawJson: String,
    ) : UpdateManifestFetchResult()

    data class Error(
        val reason: String,
    ) : UpdateManifestFetchResult()
}
