/*
 * Sends the pairing-completion request as a blocking POST and turns the HTTP outcome into an
 * AndroidPairingResult. completePairing serializes the payload with toJson, writes it, reads the
 * status and whichever body stream applies, then hands both to mapHttpResult. mapHttpResult
 * accepts either the status or the JSON error code for each failure kind. Any exception along the
 * way becomes a NETWORK failure, and the connection is disconnected whether the call succeeds or
 * fails. The openConnection lambda lets callers supply the HttpURLConnection.
 */
package ru.solrilor.notifications.pairing

import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * HTTP-вызов завершения привязки инстанса (blocking):
 * `POST {httpsOrigin}/api/android/pair/complete`.
 *
 * Ошибки маппятся на [FailureKind] по статусу и `error`-коду из JSON-тела.
 */
class AndroidPairingClient(
    private val httpsOrigin: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {

    init {
        // Rejects a non-https origin at construction, so a bad origin fails before any request is
        // attempted.
        require(httpsOrigin.startsWith("https://")) { "https_origin_required" }
    }

    fun completePairing(payload: AndroidPairingCompletePayload): AndroidPairingResult {
        val url = URL(buildCompleteUrl(httpsOrigin))
        val connection = openConnection(url)
        return try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // Redirects are not followed, so a 3xx comes back as its own status and maps to
            // UNKNOWN unless its body carries a known error code.
            connection.instanceFollowRedirects = false

            // use closes the writer and the output stream, so the request body is complete before
            // responseCode blocks for the reply.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toJson())
                writer.flush()
            }

            val status = connection.responseCode
            val stream: InputStream? = if (status in 200..299) {
                connection.inputStream
            } else {
                // An error status with no body has no errorStream and its inputStream throws; it
                // maps with an empty body.
                connection.errorStream ?: if (status < 400) connection.inputStream else null
            }
            // A null stream yields an empty body, and mapHttpResult then decides on the status
            // alone.
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            mapHttpResult(status, body)
        } catch (error: Exception) {
            AndroidPairingResult.Failure(FailureKind.NETWORK)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val COMPLETE_PATH = "/api/android/pair/complete"

        /**
         * Чистый маппинг HTTP-ответа в результат.
         */
        fun mapHttpResult(status: Int, body: String): AndroidPairingResult {
            // Success needs both a 2xx status and the exact text "ok":true, so a 200 whose body
            // has "ok": true with a space and no known error code falls through to UNKNOWN.
            if (status in 200..299 && body.contains("\"ok\":true")) {
                return AndroidPairingResult.Success
            }
            val errorCode = extractErrorCode(body)
            // Branches are tried in order and each accepts either the status or the code, so the
            // first match wins: status 400 with error installation_linked_to_another_account gives
            // CONFLICT, and status 409 with invalid_code also gives CONFLICT.
            return when {
                status == 409 || errorCode == "installation_linked_to_another_account" ->
                    AndroidPairingResult.Failure(FailureKind.CONFLICT)
                status == 403 || errorCode == "forbidden" || errorCode == "user_not_active" ->
                    AndroidPairingResult.Failure(FailureKind.FORBIDDEN)
                status == 400 || errorCode == "invalid_code" || errorCode == "invalid_payload" ->
                    AndroidPairingResult.Failure(FailureKind.INVALID_CODE)
                else -> AndroidPairingResult.Failure(FailureKind.UNKNOWN)
            }
        }

        /**
         * Минимальное извлечение `error`-кода из JSON без org.json.
         * Распознаёт только коды из строчных латинских букв, цифр и `_`.
         */
        fun extractErrorCode(body: String): String? {
            // Only the first "error" string value is taken; a code with uppercase or other
            // characters fails the match and gives null.
            val match = Regex("\"error\"\\s*:\\s*\"([a-z0-9_]+)\"").find(body) ?: return null
            return match.groupValues[1]
        }

        fun buildCompleteUrl(httpsOrigin: String): String {
            require(httpsOrigin.startsWith("https://"))
            // Trailing slashes are trimmed so an origin ending in / does not produce a double
            // slash before COMPLETE_PATH.
            return httpsOrigin.trimEnd('/') + COMPLETE_PATH
        }
    }
}
