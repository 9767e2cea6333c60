package ru.solrilor.notifications.webview

/**
 * Decides what Back does in the WebView shell. Controlled navigation is allowed only from real [WebView.canGoBack].
 */
object WebViewBackPolicy {
    fun decide(currentUrl: String?, canGoBack: Boolean, previousHistoryUrl: String?): WebViewBackDecision {
        if (ShellAuthPath.isRoleRoot(currentUrl)) return WebViewBackDecision.EXIT_SHELL
        if (!canGoBack) return WebViewBackDecision.EXIT_SHELL
        if (ShellAuthPath.isAuthTransition(previousHistoryUrl)) return WebViewBackDecision.EXIT_SHELL
        return WebViewBackDecision.GO_BACK
    }

    /** Whether push registration should be handed off before the shell goes to background. */
    fun shouldHandoffPushRegistrationBeforeBackground(currentUrl: String?): Boolean =
        ShellAuthPath.shouldAttemptAutoRegistration(currentUrl)
}
