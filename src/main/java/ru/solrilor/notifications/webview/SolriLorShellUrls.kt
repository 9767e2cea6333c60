package ru.solrilor.notifications.webview

/** Каноничные URL приложения `/app`, `/login` от origin. */
object SolriLorShellUrls {
    fun entryUrl(origin: String): String {
        val normalized = origin.trimEnd('/')
        return "$normalized/app"
    }

    fun loginUrl(origin: String): String {
        val normalized = origin.trimEnd('/')
        return "$normalized/login"
    }
}
