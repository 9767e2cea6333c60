package ru.solrilor.notifications.webview

/**
 * Recovery navigation rules for the WebView error UI.
 *
 * - Retry targets the document that actually failed, not a stale webView.url.
 * - Main-document HTTP 5xx failures show recovery.
 * - Internal error documents (chrome-error, neterror, …) keep recovery visible
 *   after [shouldHideRecoveryAfterPageFinished].
 */
object WebViewRecoveryPolicy {

  sealed class RetryTarget {
    /** Reload only when we have no remembered non-internal URL. */
    data object Reload : RetryTarget()

    data class LoadUrl(val url: String) : RetryTarget()
  }

  /**
   * Resolves where the user meant to retry after a transport or HTTP failure.
   *
   * Prefer the request URL the client reported failing; fall back to the current
   * webView URL only when it is not an internal error document.
   */
  fun resolveRetryUrl(
    lastFailedMainFrameUrl: String?,
    currentWebViewUrl: String?,
  ): RetryTarget {
    val failed = lastFailedMainFrameUrl?.trim().orEmpty()
    if (failed.isNotEmpty() && !isInternalErrorDocumentUrl(failed)) {
      return RetryTarget.LoadUrl(failed)
    }
    val current = currentWebViewUrl?.trim().orEmpty()
    if (current.isNotEmpty() && !isInternalErrorDocumentUrl(current)) {
      return RetryTarget.LoadUrl(current)
    }
    return RetryTarget.Reload
  }

  /**
   * Whether recovery UI must be hidden when a page finishes loading [finishedUrl].
   *
   * Returns false for internal error documents (see [isInternalErrorDocumentUrl]) so
   * those pages never clear recovery. Real documents hide recovery.
   */
  fun shouldHideRecoveryAfterPageFinished(finishedUrl: String?): Boolean =
    !isInternalErrorDocumentUrl(finishedUrl)

  fun isInternalErrorDocumentUrl(url: String?): Boolean {
    val normalized = url?.trim().orEmpty()
    // Null or blank counts as internal, so resolveRetryUrl skips it and recovery stays visible
    // after such a page finishes.
    if (normalized.isEmpty()) return true
    val lower = normalized.lowercase()
    return when {
      lower.startsWith("chrome-error:") -> true
      lower.startsWith("chrome://") -> true
      // Only exact about:blank matches. Other about: pages count as real documents.
      lower == "about:blank" -> true
      lower.startsWith("about:neterror") -> true
      // Error pages served as data:text/html count only when they contain an err_ marker. Other
      // data: HTML is treated as a real document.
      lower.startsWith("data:text/html") && lower.contains("err_") -> true
      else -> false
    }
  }

  /**
   * Only main-frame 5xx shows recovery. 4xx responses and subresource failures do not.
   */
  fun shouldShowRecoveryForHttpError(
    isForMainFrame: Boolean,
    statusCode: Int,
  ): Boolean = isForMainFrame && statusCode in 500..599

  fun shouldShowRecoveryForNetworkError(isForMainFrame: Boolean): Boolean = isForMainFrame

  /** True when WebView state restore must be skipped for a fresh entry. */
  fun shouldSkipWebViewRestore(forceFreshEntry: Boolean): Boolean = forceFreshEntry
}
