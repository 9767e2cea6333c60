/*
 * Registers a WebView message listener that accepts string messages from the main frame of allowed
 * origins. It forwards each message to the controller and posts every JSON response back through
 * that message's reply proxy. A start command with a non-blank request id first goes to the
 * optional beforeStart hook, which can answer on its own and keep the message from the controller.
 * When the WebView lacks the listener feature, it reports false and calls onUnsupported instead of
 * registering.
 */
package ru.solrilor.notifications.voice

import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * AndroidX [WebViewCompat.addWebMessageListener] bridge for voice recording messages.
 * No @JavascriptInterface.
 */
object NativeVoiceWebMessageBridge {
    fun isSupported(): Boolean =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    /**
     * @param beforeStart optional gate for voice:start; returning true means the message was handled.
     */
    fun attach(
        webView: WebView,
        controller: NativeVoiceBridgeController,
        beforeStart: ((requestId: String, replyJson: (String) -> Unit) -> Boolean)? = null,
        onUnsupported: (() -> Unit)? = null
    ): Boolean {
        if (!isSupported()) {
            onUnsupported?.invoke()
            return false
        }
        WebViewCompat.addWebMessageListener(
            webView,
            NativeVoiceRecorderPolicy.JS_OBJECT_NAME,
            NativeVoiceRecorderPolicy.ALLOWED_ORIGINS
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!isMainFrame) {
                // Subframe messages are rejected before parsing, so the error carries an empty
                // request id.
                replyJson(replyProxy, NativeVoiceBridgeMessages.error("", NativeVoiceRecorderPolicy.ERR_MALFORMED, "not_main_frame"))
                return@addWebMessageListener
            }
            // The origin is checked again here, in addition to the allowed-origin rules given at
            // registration.
            val origin = sourceOrigin.toString()
            if (!NativeVoiceRecorderPolicy.isAllowedBridgeOrigin(origin)) {
                replyJson(replyProxy, NativeVoiceBridgeMessages.error("", NativeVoiceRecorderPolicy.ERR_MALFORMED, "origin"))
                return@addWebMessageListener
            }
            // A non-string message becomes null, which skips the start gate but is still handed to
            // the controller.
            val raw = if (message.type == WebMessageCompat.TYPE_STRING) message.data else null
            val (type, requestId) = if (raw.isNullOrBlank()) {
                null to null
            } else {
                NativeVoiceBridgeMessages.parseTypeAndRequestId(raw)
            }
            if (type == NativeVoiceRecorderPolicy.CMD_START &&
                !requestId.isNullOrBlank()
            ) {
                // The hook receives a callback that replies through this message's proxy; a
                // missing hook or a false result falls through to the controller.
                val gated = beforeStart?.invoke(requestId) { json ->
                    replyJson(replyProxy, json)
                } ?: false
                if (gated) return@addWebMessageListener
            }
            // The controller may return several replies, and each is posted in order.
            val responses = controller.handleIncomingJson(raw)
            responses.forEach { reply ->
                replyJson(replyProxy, reply.json)
            }
        }
        return true
    }

    private fun replyJson(proxy: JavaScriptReplyProxy?, json: String) {
        reply(proxy, json)
    }

    private fun reply(replyProxy: JavaScriptReplyProxy?, json: String) {
        // A null proxy posts nothing, and exceptions from postMessage are swallowed so one failed
        // reply does not break the listener.
        try {
            replyProxy?.postMessage(json)
        } catch (_: Exception) {
        }
    }
}
