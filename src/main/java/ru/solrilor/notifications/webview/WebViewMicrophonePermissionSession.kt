package ru.solrilor.notifications.webview

/**
 * One in-flight microphone permission request from a WebView page.
 *
 * A new request may arrive before the previous one is settled. A second concurrent
 * request is rejected instead of replacing the first. Each session is completed
 * exactly once, either granted or denied.
 */
class WebViewMicrophonePermissionSession {

  private var pendingGrant: (() -> Unit)? = null
  private var pendingDeny: (() -> Unit)? = null
  /**
   * Starts settled, so completing before any tryBegin does nothing.
   */
  private var settled = true

  enum class BeginResult { ACCEPTED, BUSY }

  /**
   * Registers a new pending permission callback.
   *
   * Rejects a second concurrent in-flight session instead of replacing the
   * first.
   */
  fun tryBegin(onGrant: () -> Unit, onDeny: () -> Unit): BeginResult {
    if (!settled && (pendingGrant != null || pendingDeny != null)) return BeginResult.BUSY
    pendingGrant = onGrant
    pendingDeny = onDeny
    settled = false
    return BeginResult.ACCEPTED
  }

  /** Completes the active session by invoking its grant callback. Idempotent. */
  fun completeGranted() {
    if (settled) return
    val grant = pendingGrant
    // Cleared before the callback runs, so a callback that starts a new session through tryBegin
    // is accepted and that new session is not wiped by this call.
    clear()
    grant?.invoke()
  }

  /** Completes the active session by invoking its deny callback. Idempotent. */
  fun completeDenied() {
    if (settled) return
    val deny = pendingDeny
    clear()
    deny?.invoke()
  }

  /** Denies any still-pending session. Safe to call when nothing is pending. */
  fun cancelPending() {
    completeDenied()
  }

  fun hasPending(): Boolean = !settled && (pendingGrant != null || pendingDeny != null)

  private fun clear() {
    settled = true
    pendingGrant = null
    pendingDeny = null
  }
}
