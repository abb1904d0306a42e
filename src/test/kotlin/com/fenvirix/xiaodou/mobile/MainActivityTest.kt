/*
 * Drives the launched main activity through its WebView clients, new intents and bridge calls, and
 * checks both the answers and the effects they leave: the shadow WebView's last URL, the overlay
 * preferences, FloatingOverlayService.isActive and the shadow activity's result queue. The host
 * field is built and launched anew for each test, since JUnit makes a fresh instance for each test
 * method.
 */
package com.fenvirix.xiaodou.mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.fenvirix.xiaodou.mobile.overlay.FloatingOverlayService
import com.fenvirix.xiaodou.mobile.start.AppHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = AppHost().apply { launch() }
    private val workbench = BuildConfig.WORKBENCH_URL

    /**
     * Sends a full auth payload for owner WID-a1 with returnTo /goals/x; only the state varies
     * between calls.
     */
    private fun signIn(state: String = "authenticated") = host.call(
        "onAuthStateChanged",
        """{"type":"auth-state-changed","version":1,"state":"$state","ownerWid":"WID-a1","returnTo":"/goals/x"}""",
    ).toString()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun workbenchKeepsItsOriginRoutesIntentsAndSurvivesCollapse() {
        val webView = host.webView()
        val client = shadowOf(webView).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://preview.workbench.example/mobile-workbench/#/x")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/a")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://x")))
        host.settle()
        assertEquals(listOf("https://other.example/a"), host.externalStarts.map { it.dataString })
        // With a null error, the expected toast reports -1 as the code.
        client.onReceivedError(webView, request(workbench), null)
        assertEquals("网页加载失败（-1），请检查网络后重试。", ShadowToast.getTextOfLatestToast())

        // Only the route's fragment is kept and appended to the workbench URL, which gives the
        // workbench URL plus #/messages.
        host.activity!!.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_ROUTE, "https://x/#/messages"))
        assertEquals(workbench + "#/messages", shadowOf(webView).lastLoadedUrl)
        host.activity!!.newIntent(Intent().putExtra(MainActivity.EXTRA_RETURN_TO, "#/admin"))
        // A return-to of #/admin is not followed; the login route opens with returnTo #/daily,
        // URL-encoded.
        assertEquals(workbench + "#/login?returnTo=%23%2Fdaily", shadowOf(webView).lastLoadedUrl)

        // Collapsing destroys the activity but keeps the WebView in WorkbenchWebViewRetainer, and
        // the next launch reuses that same instance.
        host.call("collapseWorkbench")
        assertTrue(host.activity!!.get().isDestroyed)
        assertSame(webView, WorkbenchWebViewRetainer.peek())
        host.launch()
        assertSame(webView, host.webView())
    }

    @Test
    fun signInStateIsStoredAndAnswered() {
        assertEquals("""{"ok":false,"errorCode":"INVALID_AUTH_STATE"}""", host.call("onAuthStateChanged", "{}"))
        // The relative returnTo /goals/x is answered as #/goals/x, with its slashes escaped as \/.
        assertEquals("""{"ok":true,"state":"authenticated","returnTo":"#\/goals\/x"}""", signIn())
        // Sign-in is persisted in the xiaodou_overlay_state preferences under the keys
        // authenticated and return_to.
        val prefs = host.app.getSharedPreferences("xiaodou_overlay_state", Activity.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("authenticated", false))
        assertEquals("#/goals/x", prefs.getString("return_to", null))
        host.call("setOverlayEnabled", true)
        // The reauth_required state clears the stored flag and is reported back through
        // getOverlayState.
        signIn("reauth_required")
        assertFalse(prefs.getBoolean("authenticated", true))
        assertTrue(host.call("getOverlayState").toString().contains("\"reauthRequired\":true"))
        host.call("clearAuthenticatedSession")
        assertFalse(FloatingOverlayService.isActive())
    }

    @Test
    fun overlaySwitchNeedsSignInAndPermission() {
        assertEquals("""{"ok":false,"errorCode":"LOGIN_REQUIRED"}""", host.call("setOverlayEnabled", true))
        signIn()
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission the call fails and also opens the system screen for granting
        // that permission.
        assertEquals("""{"ok":false,"errorCode":"OVERLAY_PERMISSION_REQUIRED"}""", host.call("setOverlayEnabled", true))
        assertTrue(host.externalStarts.any { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION })
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("""{"ok":true,"data":{"ballHidden":false,"online":true}}""", host.call("setOverlayEnabled", true))
        assertTrue(FloatingOverlayService.isActive())
        // Switching the overlay off only hides the ball; the service stays active and the
        // permission stays granted.
        host.call("setOverlayEnabled", false)
        assertTrue(host.call("getOverlayState").toString().contains("\"active\":true,\"permissionGranted\":true,\"ballHidden\":true"))
        // Pausing and then resuming the activity brings the ball back.
        host.activity!!.pause().resume()
        assertTrue(host.call("getOverlayState").toString().contains("\"ballHidden\":false"))
        // stopGuard, unlike the switch, ends the service.
        host.call("stopGuard")
        assertFalse(FloatingOverlayService.isActive())
    }

    @Test
    fun fileChooserResultReachesThePage() {
        // Starts as non-null, so the final null check proves that the cancel reached the callback.
        var chosen: List<Uri>? = emptyList()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val callback = ValueCallback<Array<Uri>> { chosen = it?.toList() }
        val webView: WebView = host.webView()
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, params))
        val activity = shadowOf(host.activity!!.get())
        val started = activity.nextStartedActivityForResult
        val data = Intent().apply {
            // Two URIs in ClipData stand for a multiple selection and must be delivered in order.
            clipData = ClipData.newRawUri("a", Uri.parse("content://a/1")).apply { addItem(ClipData.Item(Uri.parse("content://a/2"))) }
        }
        activity.receiveResult(started.intent, Activity.RESULT_OK, data)
        assertEquals(listOf("content://a/1", "content://a/2"), chosen!!.map { it.toString() })
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, params))
        // A cancelled result reaches the page as null.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, chosen)
    }
}
