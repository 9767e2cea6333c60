/*
 * Tracks at most one pending WebView file-chooser callback and its camera output URI. begin
 * replaces any earlier callback, first answering it with null. complete hands over the result
 * once. cancelPending answers with null. The delivered flag makes later complete or cancel calls
 * no-ops until the next begin.
 */
package ru.solrilor.notifications.webview

import android.net.Uri
import android.webkit.ValueCallback

/**
 * Owns the pending [ValueCallback] completion lifecycle so every started chooser gets exactly one completion.
 */
class WebViewFileChooserSession {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCameraUri: Uri? = null
    private var delivered = false

    fun pendingCameraUri(): Uri? = pendingCameraUri

    fun begin(
        callback: ValueCallback<Array<Uri>>?,
        cameraOutputUri: Uri?,
    ): Boolean {
        cancelPending()
        // A null callback still leaves the earlier session cancelled and the state cleared, then
        // returns false.
        if (callback == null) return false
        filePathCallback = callback
        pendingCameraUri = cameraOutputUri
        delivered = false
        return true
    }

    fun complete(uris: Array<Uri>?) {
        if (delivered) return
        val callback = filePathCallback ?: return
        // State is cleared before the callback runs, so a begin started from inside onReceiveValue
        // sees no stale callback.
        delivered = true
        filePathCallback = null
        pendingCameraUri = null
        callback.onReceiveValue(uris)
    }

    fun cancelPending() {
        filePathCallback?.let { callback ->
            filePathCallback = null
            pendingCameraUri = null
            if (!delivered) {
                delivered = true
                callback.onReceiveValue(null)
            }
        } ?: run {
            filePathCallback = null
            pendingCameraUri = null
        }
    }

    fun hasPendingCallback(): Boolean = filePathCallback != null && !delivered
}
