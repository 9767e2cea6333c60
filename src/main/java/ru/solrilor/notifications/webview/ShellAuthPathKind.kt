/*
 * Result of ShellAuthPath.classify, from most specific route to UNKNOWN for URLs that give no
 * usable path.
 */
package ru.solrilor.notifications.webview

enum class ShellAuthPathKind {
    LOGIN,
    LOGOUT,
    ADMIN,
    COMMERCIAL_CABINET,
    OTHER_SOLRILOR,
    UNKNOWN,
}
