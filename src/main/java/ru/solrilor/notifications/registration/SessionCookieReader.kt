/*
 * Extracts the tp_session value from a raw Cookie header and derives fingerprints from it. One is
 * the SHA-256 hex of that value; the other is that fingerprint joined with the registration fields
 * by "|". A missing or empty session makes hasTpSession false and sessionFingerprint null.
 */
package ru.solrilor.notifications.registration

import java.security.MessageDigest

/**
 * Читает `tp_session` из заголовка Cookie.
 */
object SessionCookieReader {

    const val SESSION_COOKIE_NAME = "tp_session"

    fun hasTpSession(cookieHeader: String?): Boolean =
        extractTpSessionValue(cookieHeader) != null

    /**
     * SHA-256 от значения `tp_session` — не само значение cookie.
     */
    fun sessionFingerprint(cookieHeader: String?): String? {
        val value = extractTpSessionValue(cookieHeader) ?: return null
        return sha256Hex(value)
    }

    fun extractTpSessionValue(cookieHeader: String?): String? {
        if (cookieHeader.isNullOrBlank()) return null
        for (segment in cookieHeader.split(';')) {
            val trimmed = segment.trim()
            val eq = trimmed.indexOf('=')
            // Skips segments with no '=' or an empty name, such as "flag" or "=x".
            if (eq <= 0) continue
            val name = trimmed.substring(0, eq).trim()
            if (name != SESSION_COOKIE_NAME) continue
            val value = trimmed.substring(eq + 1).trim()
            // The first segment named tp_session decides, so "tp_session=; tp_session=abc" returns
            // null, not abc.
            return value.takeIf { it.isNotEmpty() }
        }
        return null
    }

    fun buildRegistrationFingerprint(
        sessionFingerprint: String,
        installId: String,
        firebaseInstallationId: String,
        appVersion: String?,
    ): String =
        listOf(
            sessionFingerprint,
            installId.trim(),
            firebaseInstallationId.trim(),
            appVersion?.trim().orEmpty(),
        ).joinToString("|")

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
