package ru.solrilor.notifications.webview

/**
 * Pure helpers for WebView file-input session. Android file/camera access is not changed here.
 */
object WebViewFileChooserLogic {
    fun isImageAccept(acceptTypes: Array<String>?): Boolean {
        if (acceptTypes.isNullOrEmpty()) return true
        return acceptTypes.any { mime ->
            val normalized = mime.trim().lowercase()
            normalized.isEmpty() ||
                normalized == "*/*" ||
                normalized == "image" ||
                normalized.startsWith("image/")
        }
    }

    /**
     * Resolve [WebChromeClient.FileChooserParams] callback result to a uri array:
     * clip uris first, then the data uri, then the pending camera uri.
     * Returns null when the user cancelled or no uri is available.
     */
    fun resolveResultUris(
        resultOk: Boolean,
        dataUri: String?,
        clipUris: List<String>,
        pendingCameraUri: String?,
    ): Array<String>? {
        if (!resultOk) return null
        if (clipUris.isNotEmpty()) return clipUris.toTypedArray()
        if (!dataUri.isNullOrBlank()) return arrayOf(dataUri)
        if (!pendingCameraUri.isNullOrBlank()) return arrayOf(pendingCameraUri)
        return null
    }

    // Images only when every given type is an image type; one given type as it is; any type for
    // no filter, an any-type filter or several types, so that no allowed file is left out.
    fun primaryAcceptMime(acceptTypes: Array<String>?): String {
        val types = acceptTypes.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val images = types.all { it.lowercase().let { t -> t == "image" || t.startsWith("image/") } }
        if (types.isNotEmpty() && images) return "image/*"
        return types.singleOrNull() ?: "*/*"
    }
}
