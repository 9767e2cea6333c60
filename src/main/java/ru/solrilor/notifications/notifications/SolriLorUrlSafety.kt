/*
 * Checks destination URLs so that only https pages on a fixed list of hosts, or paths on the
 * configured origin, are loaded. resolveDestination() turns any raw string into a Uri and uses
 * origin + "/app" whenever the input is blank, uses a blocked scheme, points to another host or
 * fails to parse. isAllowed() runs that resolution again and then checks the scheme and the host.
 */
package ru.solrilor.notifications.notifications

import android.net.Uri
import ru.solrilor.notifications.BuildConfig

object SolriLorUrlSafety {
    const val DEFAULT_ORIGIN = BuildConfig.SOLRILOR_HTTPS_ORIGIN

    private val ALLOWED_HOSTS = setOf(
        "lessons-app.example",
        "www.lessons-app.example",
    )

    fun resolveDestination(
        rawUrl: String?,
        origin: String = DEFAULT_ORIGIN,
    ): Uri {
        val fallback = Uri.parse("${origin.trimEnd('/')}/app")
        val trimmed = rawUrl?.trim().orEmpty()
        if (trimmed.isEmpty()) return fallback

        val lower = trimmed.lowercase()
        // The scheme check ignores case, so "JavaScript:..." is also caught.
        if (lower.startsWith("javascript:") ||
            lower.startsWith("intent:") ||
            lower.startsWith("file:") ||
            lower.startsWith("content:") ||
            lower.startsWith("data:")
        ) {
            return fallback
        }

        return try {
            when {
                // A path starting with "/" is appended to the origin without a host check. For
                // example, "/lessons/5" becomes origin + "/lessons/5".
                trimmed.startsWith("/") -> Uri.parse("${origin.trimEnd('/')}$trimmed")
                else -> {
                    val uri = Uri.parse(trimmed)
                    val scheme = uri.scheme?.lowercase()
                    val host = uri.host?.lowercase()
                    // An absolute URL is kept only if it uses https and its lowercased host is in
                    // ALLOWED_HOSTS. Otherwise the fallback is used.
                    if (scheme == "https" && host != null && host in ALLOWED_HOSTS) uri else fallback
                }
            }
        } catch (_: Exception) {
            fallback
        }
    }

    fun isAllowed(uri: Uri, origin: String = DEFAULT_ORIGIN): Boolean {
        // The URI is resolved again here, so a relative or fallback result depends on whether the
        // origin's own host is in ALLOWED_HOSTS.
        val resolved = resolveDestination(uri.toString(), origin)
        val scheme = resolved.scheme?.lowercase()
        val host = resolved.host?.lowercase()
        return scheme.equals("https", ignoreCase = true) && host != null && host in ALLOWED_HOSTS
    }
}
