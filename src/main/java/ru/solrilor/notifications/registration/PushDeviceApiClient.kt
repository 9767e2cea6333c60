/*
 * Sends push-device registration and revocation to one HTTPS origin as JSON requests carrying the
 * caller's Cookie header, and turns each reply into a PushDeviceApiResult. register and revoke
 * check their inputs, build a JSON body and pass it to mutate. mutate opens the connection through
 * the injectable openConnection factory, writes the body, reads the response or error stream and
 * disconnects. An exception inside mutate becomes Network; otherwise mapHttpResult decides from
 * the status code and the body text.
 */
package ru.solrilor.notifications.registration

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

import org.json.JSONObject

/**
 * Регистрация и отзыв push-устройства JSON-запросами к серверу с cookie пользователя.
 */
open class PushDeviceApiClient(
    private val httpsOrigin: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 20_000,
    private val openConnection: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
) {

    init {
        // Checked once at construction, so every URL mutate builds from this origin uses https.
        require(httpsOrigin.startsWith("https://")) { "https_origin_required" }
    }

    open fun register(payload: PushDeviceRegistrationPayload, cookieHeader: String): PushDeviceApiResult {
        require(cookieHeader.isNotBlank()) { "cookie_required" }
        val body = JSONObject()
            .put("platform", payload.platform)
            .put("installId", payload.installId)
            .put("firebaseInstallationId", payload.firebaseInstallationId)
        // The appVersion key is left out when null rather than sent as JSON null; the other fields
        // are written as given, without trimming here.
        payload.appVersion?.let { body.put("appVersion", it) }
        return mutate("POST", REGISTER_PATH, body.toString(), cookieHeader)
    }

    open fun revoke(installId: String, cookieHeader: String): PushDeviceApiResult {
        require(cookieHeader.isNotBlank()) { "cookie_required" }
        require(installId.isNotBlank()) { "install_id_required" }
        // Revocation always names the Android platform; a value made only of spaces is already
        // rejected above, so the trimmed installId is non-empty.
        val body = JSONObject()
            .put("platform", PushDeviceRegistrationPayload.PLATFORM_ANDROID)
            .put("installId", installId.trim())
            .toString()
        return mutate("DELETE", REGISTER_PATH, body, cookieHeader)
    }

    private fun mutate(
        method: String,
        path: String,
        jsonBody: String,
        cookieHeader: String,
    ): PushDeviceApiResult {
        val url = URL(httpsOrigin.trimEnd('/') + path)
        val connection = openConnection(url)
        try {
            connection.apply {
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                requestMethod = method
                doOutput = true
                // A 3xx status is passed to mapHttpResult as it is, not followed.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookieHeader)
                setRequestProperty("Origin", httpsOrigin.trimEnd('/'))
                setRequestProperty("Sec-Fetch-Site", "same-origin")
            }
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(jsonBody)
                writer.flush()
            }
            val status = connection.responseCode
            // A 2xx status reads inputStream. Otherwise errorStream is read, and only if it is
            // null and the status is below 400 does it fall back to inputStream. A null stream
            // gives an empty body.
            val responseBody = (if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream ?: if (status < 400) connection.inputStream else null
            })?.use { stream ->
                BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).readText()
            }.orEmpty()
            return mapHttpResult(status, responseBody)
        } catch (e: Exception) {
            return PushDeviceApiResult.Network
        } finally {
            // Runs on every path, including the normal return and the Network return.
            connection.disconnect()
        }
    }

    companion object {
        const val REGISTER_PATH = "/api/push-devices"

        /**
         * Success needs a 2xx status and the exact text "ok":true. For example, 200 with {"ok":
         * true} (with a space) falls through to Unknown. Error codes are checked whatever the
         * status, so a 500 carrying "error":"forbidden" gives Forbidden.
         */
        fun mapHttpResult(status: Int, body: String): PushDeviceApiResult = when {
            status in 200..299 && body.contains("\"ok\":true") -> PushDeviceApiResult.Success
            status == 401 || extractErrorCode(body) == "unauthenticated" -> PushDeviceApiResult.Unauthorized
            status == 403 ||
                extractErrorCode(body) == "forbidden" ||
                extractErrorCode(body) == "user_not_active" -> PushDeviceApiResult.Forbidden
            status == 409 ||
                extractErrorCode(body) == "installation_linked_to_another_account" -> PushDeviceApiResult.Conflict
            else -> PushDeviceApiResult.Unknown
        }

        /**
         * Returns the first "error":"code" value made of lowercase letters, digits and
         * underscores. {"error": "user_not_active"} yields user_not_active; other values yield
         * null.
         */
        fun extractErrorCode(body: String): String? =
            Regex("\"error\"\\s*:\\s*\"([a-z0-9_]+)\"").find(body)?.groupValues?.get(1)
    }
}
