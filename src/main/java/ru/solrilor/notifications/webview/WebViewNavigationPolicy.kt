package ru.solrilor.notifications.webview

import android.net.Uri
import ru.solrilor.notifications.notifications.SolriLorUrlSafety

/**
 * Native URL policy for the in-app WebView.
 *
 * Policy (dangerous schemes always BLOCK):
 * - `javascript:`, `intent:`, `file:`, `content:`, `data:`, `blob:`, malformed → BLOCK
 * - Site-root-relative (`/path`), `about:` pages → LOAD_IN_WEBVIEW
 * - Scheme-less URLs → resolved via [SolriLorUrlSafety]; LOAD_IN_WEBVIEW if allowed, else BLOCK
 * - `https:` to [ALLOWED_HOSTS] → LOAD_IN_WEBVIEW
 * - Other `http:` / `https:` with a host → OPEN_EXTERNAL (system browser)
 * - `tel:`, `mailto:`, `sms:` → OPEN_EXTERNAL
 * - All other schemes (custom, `http:` without host, …) → BLOCK
 *
 * This object only classifies a URL string.
 */
object WebViewNavigationPolicy {

  /** Host allowlist for in-shell navigation. */
  private val ALLOWED_HOSTS: Set<String> = setOf("lessons-app.example", "www.lessons-app.example")

  /**
   * True when [rawUrl] is an http/https URL with a non-blank host.
   *
   * Unlike [decide], this accepts hosts outside the allowlist.
   */
  fun isSafeExplicitExternalUrl(rawUrl: String): Boolean {
    return try {
      val uri = Uri.parse(rawUrl.trim())
      when (uri.scheme?.lowercase()) {
        "http", "https" -> !uri.host.isNullOrBlank()
        else -> false
      }
    } catch (_: Exception) {
      false
    }
  }

  fun decide(rawUrl: String?, origin: String = SolriLorUrlSafety.DEFAULT_ORIGIN): WebViewNavigationDecision {
    val trimmed = rawUrl?.trim().orEmpty()
    if (trimmed.isEmpty()) return WebViewNavigationDecision.BLOCK

    // The lowercased copy serves only prefix checks. The trimmed original is what gets parsed, so
    // path case is kept.
    val normalized = trimmed.lowercase()

    // Hard block before any SDK parse — these must never reach the native browser chooser.
    when {
      normalized.startsWith("javascript:") -> return WebViewNavigationDecision.BLOCK
      normalized.startsWith("intent:") -> return WebViewNavigationDecision.BLOCK
      normalized.startsWith("file:") -> return WebViewNavigationDecision.BLOCK
      normalized.startsWith("content:") -> return WebViewNavigationDecision.BLOCK
      normalized.startsWith("data:") -> return WebViewNavigationDecision.BLOCK
      normalized.startsWith("blob:") -> return WebViewNavigationDecision.BLOCK
    }

    // Site-root-relative paths load in place. Scheme-relative (`//host/path`) points at
    // another host and goes through the resolver below instead.
    if (trimmed.startsWith("/") && !trimmed.startsWith("//")) return WebViewNavigationDecision.LOAD_IN_WEBVIEW

    if (normalized.startsWith("about:")) return WebViewNavigationDecision.LOAD_IN_WEBVIEW

    return try {
      val uri = Uri.parse(trimmed)
      when (uri.scheme?.lowercase()) {
        // No scheme, e.g. "//other.host/x" or "page.html". The destination is resolved against
        // origin and blocked unless it passes the safety check, never opened externally.
        null -> {
          val resolved = SolriLorUrlSafety.resolveDestination(trimmed, origin)
          if (SolriLorUrlSafety.isAllowed(resolved, origin)) {
            WebViewNavigationDecision.LOAD_IN_WEBVIEW
          } else {
            WebViewNavigationDecision.BLOCK
          }
        }
        "http" -> if (uri.host != null) {
          WebViewNavigationDecision.OPEN_EXTERNAL
        } else {
          WebViewNavigationDecision.BLOCK
        }
        "https" -> {
          // Lowercased to match the lowercase allowlist. Subdomains other than www are not
          // matched.
          val host = uri.host?.lowercase()
          when {
            host != null && ALLOWED_HOSTS.contains(host) -> WebViewNavigationDecision.LOAD_IN_WEBVIEW
            host != null -> WebViewNavigationDecision.OPEN_EXTERNAL
            else -> WebViewNavigationDecision.BLOCK
          }
        }
        "tel", "mailto", "sms" -> WebViewNavigationDecision.OPEN_EXTERNAL
        // custom / app-specific schemes stay blocked
        else -> WebViewNavigationDecision.BLOCK
      }
    } catch (_: Exception) {
      // Any exception while parsing or resolving blocks the navigation.
      WebViewNavigationDecision.BLOCK
    }
  }
}
