/*
 * Serves three HTTP paths on a system-chosen loopback port, started as soon as it is built. JSON
 * calls go through respond, which writes the handler's status and body and closes the exchange
 * even when the handler throws; update files are streamed from the optional folder, with 404 when
 * there is none. State lives in concurrent maps that tests fill beforehand through the apply-style
 * setters; installation links change only on a successful POST, a pairing or a DELETE. Calling
 * close stops the server.
 */
package ru.solrilor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Stand-in for the SolriLor backend, which can't be had here: the push-device API, the pairing
 * API and the update files, on the JDK's HTTP server at the loopback address. It keeps real
 * state (sessions, inactive accounts, open pairing codes, installation links) that a test or the
 * start command gives it. Compiled for tests and the start only, never into the app.
 *
 * The app's clients reach it through their own `openConnection` parameter: [openConnection]
 * keeps the path of the https URL and points it at this server.
 */
class SolriLorBackendStub(private val updatesDir: File? = null) : AutoCloseable {
    private val accountsBySession = ConcurrentHashMap<String, String>()
    private val inactiveAccounts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val accountsByPairingCode = ConcurrentHashMap<String, String>()
    private val accountsByInstallation = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/api/push-devices") { exchange -> respond(exchange) { pushDevices(exchange) } }
        server.createContext("/api/android/pair/complete") { exchange -> respond(exchange) { completePairing(exchange) } }
        server.createContext("/downloads/android/") { exchange -> serveUpdateFile(exchange) }
        server.start()
    }

    fun addSession(session: String, account: String) = apply { accountsBySession[session] = account }

    fun deactivate(account: String) = apply { inactiveAccounts += account }

    fun openPairingCode(code: String, account: String) = apply { accountsByPairingCode[code] = account }

    fun linkedAccount(installId: String): String? = accountsByInstallation[installId]

    fun openConnection(url: URL): HttpURLConnection =
        URL("http", server.address.address.hostAddress, server.address.port, url.file)
            .openConnection() as HttpURLConnection

    override fun close() = server.stop(0)

    private fun pushDevices(exchange: HttpExchange): Pair<Int, String> {
        val account = sessionAccount(exchange) ?: return 401 to error("unauthenticated")
        if (account in inactiveAccounts) return 403 to error("user_not_active")
        val body = readJson(exchange) ?: return 400 to error("invalid_payload")
        val installId = body.optString("installId").trim()
        if (body.optString("platform") != "ANDROID" || installId.isEmpty()) return 400 to error("invalid_payload")
        val linked = accountsByInstallation[installId]
        if (linked != null && linked != account) return 409 to error("installation_linked_to_another_account")
        return when (exchange.requestMethod) {
            "POST" -> {
                if (body.optString("firebaseInstallationId").isBlank()) return 400 to error("invalid_payload")
                accountsByInstallation[installId] = account
                200 to OK
            }
            "DELETE" -> {
                accountsByInstallation.remove(installId)
                200 to OK
            }
            else -> 405 to error("method_not_allowed")
        }
    }

    private fun completePairing(exchange: HttpExchange): Pair<Int, String> {
        val body = readJson(exchange) ?: return 400 to error("invalid_payload")
        val installId = body.optString("installId").trim()
        if (exchange.requestMethod != "POST" || body.optString("platform") != "ANDROID" || installId.isEmpty() ||
            body.optString("firebaseInstallationId").isBlank()
        ) {
            return 400 to error("invalid_payload")
        }
        val code = body.optString("pairingCode")
        val account = accountsByPairingCode[code] ?: return 400 to error("invalid_code")
        if (account in inactiveAccounts) return 403 to error("user_not_active")
        val linked = accountsByInstallation[installId]
        if (linked != null && linked != account) return 409 to error("installation_linked_to_another_account")
        // A code is used once.
        if (!accountsByPairingCode.remove(code, account)) return 400 to error("invalid_code")
        accountsByInstallation[installId] = account
        return 200 to OK
    }

    private fun serveUpdateFile(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix("/downloads/android/")
        val file = updatesDir?.let { File(it, name) }
        try {
            if (exchange.requestMethod != "GET" || name.contains('/') || file == null || !file.isFile) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            exchange.responseHeaders.add("Content-Type", if (name.endsWith(".json")) JSON else "application/vnd.android.package-archive")
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        } finally {
            exchange.close()
        }
    }

    private fun sessionAccount(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim().split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == "tp_session" }
            ?.let { accountsBySession[it[1]] }

    private fun readJson(exchange: HttpExchange): JSONObject? =
        runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrNull()

    private fun respond(exchange: HttpExchange, handle: () -> Pair<Int, String>) {
        try {
            val (status, body) = handle()
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", JSON)
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun error(code: String) = JSONObject().put("error", code).toString()

    private companion object {
        const val OK = "{\"ok\":true}"
        const val JSON = "application/json; charset=utf-8"
    }
}
