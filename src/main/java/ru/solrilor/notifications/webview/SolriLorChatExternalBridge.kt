package ru.solrilor.notifications.webview

import android.webkit.JavascriptInterface

/**
 * Узкий JS-bridge только для открытия внешних ссылок, прошедших [WebViewNavigationPolicy].
 * Не меняет обработку обычных <a href>.
 */
class SolriLorChatExternalBridge(
    private val openExternal: (String) -> Unit,
) {
    @JavascriptInterface
    fun openExternalUrl(rawUrl: String?): Boolean {
        val url = rawUrl?.trim().orEmpty()
        if (!WebViewNavigationPolicy.isSafeExplicitExternalUrl(url)) return false
        openExternal(url)
        return true
    }
}
