/*
 * Downloads the update manifest as raw text with one HTTPS GET and returns either the body or a
 * short reason code. The URL comes from UpdateManifestParser.manifestUrl applied to the origin.
 * Each failure stage maps to its own code (invalid_url, https_required, network, http_<code>,
 * empty_body), and parsing is left to the caller.
 */
package ru.solrilor.notifications.update

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/** HTTPS GET обязателен. */
class UpdateManifestClient(
    private val httpsOrigin: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
    /** По умолчанию — обычный [URL.openConnection]. */
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    init {
        // Rejects a non-https origin at construction with IllegalArgumentException; the prefix
        // check is case-sensitive.
        require(httpsOrigin.startsWith("https://")) { "https_origin_required" }
    }

    fun fetchRaw(): UpdateManifestFetchResult {
        val url =
            try {
                URL(UpdateManifestParser.manifestUrl(httpsOrigin))
            } catch (e: Exception) {
                return UpdateManifestFetchResult.Error("invalid_url")
            }
        // Checked again on the built URL, since the scheme comes from manifestUrl's result rather
        // than from the origin itself.
        if (!url.protocol.equals("https", ignoreCase = true)) {
            return UpdateManifestFetchResult.Error("https_required")
        }
        val connection =
            try {
                openConnection(url).apply {
                    requestMethod = "GET"
                    // With redirects off, a 3xx answer ends as an error such as http_302 instead
                    // of being followed.
                    instanceFollowRedirects = false
                    connectTimeout = connectTimeoutMs
                    readTimeout = readTimeoutMs
                    setRequestProperty("Accept", "application/json")
                }
            } catch (e: Exception) {
                return UpdateManifestFetchResult.Error("network")
            }
        try {
            val code = connection.responseCode
            // Any status other than 200, even another 2xx, becomes http_<code>; for example, 404
            // gives http_404.
            if (code != HttpURLConnection.HTTP_OK) {
                return UpdateManifestFetchResult.Error("http_$code")
            }
            val raw = BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { it.readText() }
            if (raw.isBlank()) {
                return UpdateManifestFetchResult.Error("empty_body")
            }
            return UpdateManifestFetchResult.Ok(raw)
        } catch (e: Exception) {
            return UpdateManifestFetchResult.Error("network")
        } finally {
            // Runs after every exit from the try, including the early HTTP error return.
            connection.disconnect()
        }
    }
}
