package ru.solrilor.notifications.update

/**
 * Parse outcome: a typed UpdateManifest, or an error carrying a reason string.
 */
sealed class UpdateManifestParseResult {
    data class Ok(
        val manifest: UpdateManifest,
    ) : UpdateManifestParseResult()

    data class Error(
        val reason: String,
    ) : UpdateManifestParseResult()
}
