/*
 * Holds at most one process-wide NativeCallbacks host in a volatile field; detach clears it only
 * when given the same instance.
 */
package com.fenvirix.xiaodou.mobile

object WorkbenchHostRegistry {
    @Volatile
    private var host: WebViewHost.NativeCallbacks? = null

    fun attach(callbacks: WebViewHost.NativeCallbacks) {
        host = callbacks
    }

    fun detach(callbacks: WebViewHost.NativeCallbacks) {
        if (host === callbacks) {
            host = null
        }
    }

    fun current(): WebViewHost.NativeCallbacks? {
        return host
    }
}
