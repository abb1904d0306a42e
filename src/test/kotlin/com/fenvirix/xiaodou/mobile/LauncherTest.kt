/*
 * Checks that launching the app opens MainActivity, loads the configured workbench URL in its
 * WebView and answers the overlay bridge as supported.
 */
package com.fenvirix.xiaodou.mobile

import com.fenvirix.xiaodou.mobile.start.AppHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherShowsTheWorkbenchWithTheBridge() {
        val host = AppHost()
        assertTrue(host.launch() is MainActivity)
        assertEquals(BuildConfig.WORKBENCH_URL, shadowOf(host.webView()).lastLoadedUrl)
        // Only the supported flag of the overlay state answer is checked here.
        assertTrue(host.call("getOverlayState").toString().contains("\"supported\":true"))
    }
}
