package com.fenvirix.xiaodou.mobile.start

import android.webkit.CookieManager

import stubs.WorkbenchStub

/**
 * Starts the workbench stand-in from stubs/ on 443 (the host name points here through -Djdk.net.hosts.file),
 * with the manifest version -DreleaseVersion when given, and gives the page's WebView its session cookie.
 */
object WorkbenchStubHost {
    fun start(): AutoCloseable {
        val stub = WorkbenchStub.start()
        System.getProperty("releaseVersion")?.let { stub.setReleaseVersion(it.toInt()) }
        CookieManager.getInstance().setCookie(stub.baseUrl, stub.sessionCookie)
        return AutoCloseable { stub.stop() }
    }
}
