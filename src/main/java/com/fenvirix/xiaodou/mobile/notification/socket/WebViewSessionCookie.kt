/*
 * Returns the WebView cookie header for a URL, or null if no WebView package exists, the cookie is
 * blank, or lookup throws.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import android.webkit.CookieManager
import android.webkit.WebView

internal object WebViewSessionCookie {
    fun header(url: String): String? = runCatching {
        if (WebView.getCurrentWebViewPackage() == null) return null
        CookieManager.getInstance().getCookie(url).takeUnless { it.isNullOrBlank() }
    }.getOrNull()
}
