/*
 * Sorts WebView URLs into shell path kinds by reducing each URL to a lowercase path and matching
 * fixed role prefixes. classify is the single entry point, and the login, logout, admin,
 * auto-registration and authenticated-shell checks are thin comparisons on its result. isRoleRoot
 * is the exception: it calls extractPath directly and accepts only exact root paths. A null or
 * blank URL, or one whose host is outside ALLOWED_HOSTS, yields no path, so it becomes UNKNOWN and
 * every predicate returns false.
 */
package ru.solrilor.notifications.webview

import android.net.Uri

/**
 * Разбор путей WebView shell для авто push-регистрации и навигации.
 * Авто-регистрация разрешена только в кабинетах после входа — не на /login.
 */
object ShellAuthPath {
    private val ALLOWED_HOSTS = setOf(
        "lessons-app.example",
        "www.lessons-app.example",
    )

    fun classify(rawUrl: String?): ShellAuthPathKind {
        val path = extractPath(rawUrl) ?: return ShellAuthPathKind.UNKNOWN
        return when {
            path == "/login" || path.startsWith("/login/") -> ShellAuthPathKind.LOGIN
            path == "/logout" || path.startsWith("/logout/") -> ShellAuthPathKind.LOGOUT
            path == "/admin" || path.startsWith("/admin/") -> ShellAuthPathKind.ADMIN
            path == "/app" || path.startsWith("/app/") -> ShellAuthPathKind.COMMERCIAL_CABINET
            path == "/student" || path.startsWith("/student/") -> ShellAuthPathKind.COMMERCIAL_CABINET
            path == "/parent" || path.startsWith("/parent/") -> ShellAuthPathKind.COMMERCIAL_CABINET
            else -> ShellAuthPathKind.OTHER_SOLRILOR
        }
    }

    /** Only commercial cabinets (/app, /student, /parent). Never /login or admin. */
    fun shouldAttemptAutoRegistration(rawUrl: String?): Boolean =
        classify(rawUrl) == ShellAuthPathKind.COMMERCIAL_CABINET

    fun isLogout(rawUrl: String?): Boolean = classify(rawUrl) == ShellAuthPathKind.LOGOUT

    fun isAdmin(rawUrl: String?): Boolean = classify(rawUrl) == ShellAuthPathKind.ADMIN

    fun isLogin(rawUrl: String?): Boolean = classify(rawUrl) == ShellAuthPathKind.LOGIN

    /** Корни ролей приложения (/app, /student, /parent, /admin) — после back дальше некуда. */
    fun isRoleRoot(rawUrl: String?): Boolean {
        // Matching is exact after the query is dropped, so "/app?tab=1" is a root but "/app/" and
        // "/app/x" are not.
        val path = extractPath(rawUrl) ?: return false
        return path == "/app" || path == "/student" || path == "/parent" || path == "/admin"
    }

    fun isAuthTransition(rawUrl: String?): Boolean {
        val kind = classify(rawUrl)
        return kind == ShellAuthPathKind.LOGIN || kind == ShellAuthPathKind.LOGOUT
    }

    fun isAuthenticatedShell(rawUrl: String?): Boolean {
        val kind = classify(rawUrl)
        return kind == ShellAuthPathKind.COMMERCIAL_CABINET || kind == ShellAuthPathKind.ADMIN
    }

    private fun extractPath(rawUrl: String?): String? {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return null

        if (url.startsWith("/")) {
            val path = url.substringBefore('?').substringBefore('#')
            return path.lowercase()
        }

        return try {
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase()
            if (host != null && host !in ALLOWED_HOSTS) return null
            val path = uri.path.orEmpty().ifEmpty { "/" }
            path.lowercase()
        } catch (_: Exception) {
            null
        }
    }
}
