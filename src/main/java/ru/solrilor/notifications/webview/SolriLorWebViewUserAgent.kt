/*
 * Ends a user agent with exactly one SolriLorAndroid token: any existing tokens are removed first,
 * so applying it again does not stack tokens.
 */
package ru.solrilor.notifications.webview

/**
 * Appends a SolriLorAndroid/<version> token to the default WebView user agent.
 */
object SolriLorWebViewUserAgent {
    const val TOKEN_PREFIX = "SolriLorAndroid/"

    fun withSolriLorSuffix(defaultUserAgent: String, versionName: String): String {
        val base = stripExistingSolriLorSuffix(defaultUserAgent).trimEnd()
        // A blank version becomes "0", so "Mozilla/5.0 " with "" gives "Mozilla/5.0
        // SolriLorAndroid/0".
        val version = versionName.trim().takeIf { it.isNotEmpty() } ?: "0"
        val token = "$TOKEN_PREFIX$version"
        return if (base.isEmpty()) token else "$base $token"
    }

    fun stripExistingSolriLorSuffix(userAgent: String): String =
        userAgent.replace(Regex("""\s*$TOKEN_PREFIX[\w.\-+]+"""), "").trimEnd()
}
