/*
 * Outcome of WebViewBackPolicy.decide: step back in WebView history, or leave the shell.
 */
package ru.solrilor.notifications.webview

enum class WebViewBackDecision {
    GO_BACK,
    EXIT_SHELL,
}
