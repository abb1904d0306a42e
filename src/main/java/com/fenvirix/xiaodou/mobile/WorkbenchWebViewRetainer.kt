package com.fenvirix.xiaodou.mobile

import android.view.ViewGroup
import android.webkit.WebView

/**
 * Keeps the one workbench WebView across Activity lifetimes, so its page and session survive.
 */
object WorkbenchWebViewRetainer {
    @Volatile
    private var webView: WebView? = null

    fun store(view: WebView) {
        webView = view
    }

    /**
     * For a new Activity: the kept WebView, taken out of whatever window held it; it stays kept.
     */
    fun take(): WebView? = webView?.also { view -> (view.parent as? ViewGroup)?.removeView(view) }

    fun peek(): WebView? = webView
}
