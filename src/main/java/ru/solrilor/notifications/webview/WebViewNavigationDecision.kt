package ru.solrilor.notifications.webview

/** Disposition for a WebView navigation after native URL safety checks. */
enum class WebViewNavigationDecision {
  /** Allowlisted or relative page may load inside the WebView. */
  LOAD_IN_WEBVIEW,

  /** Forward to an external handler (tel:, mailto:, sms:, http(s) to a non-allowlisted host). */
  OPEN_EXTERNAL,

  /** Dangerous scheme or malformed URL — never load or open. */
  BLOCK,
}
