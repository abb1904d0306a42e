/*
 * Drives NativeNotificationSocketController through the bridge handler against WorkbenchStub, a
 * local server that counts connected sockets. The page supplies a socket session and reports the
 * nativeSocket capability. From there the controller chooses a channel, gets a ticket, connects,
 * stores pushed envelopes, and reconnects after backoff. The controller's state is static and
 * shared between tests, so tearDown withdraws the capability before stopping the stub. Assertions
 * poll the stub or stateJson, because connections complete on OkHttp's threads.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.CookieManager
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.reminder.ReminderStore
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import stubs.WorkbenchStub

/** The page's socket calls through the bridge handler, against the workbench stand-in. */
@RunWith(RobolectricTestRunner::class)
class NativeNotificationSocketControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val handler get() = WorkbenchNotificationHandler.of(context)

    @Before
    fun signIn() {
        // Writes the authenticated flag before every test, since delivery into the reminder store
        // is gated on it.
        context.getSharedPreferences("xiaodou_overlay_state", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).commit()
    }

    @After
    fun tearDown() {
        // Withdrawing the capability closes any native socket before the stub stops.
        handler.reportWorkbenchCapabilities(capabilities(false))
        WorkbenchStub.stop()
        // Lets the closed socket's last callback land before the next test opens one.
        Thread.sleep(300)
    }

    @Test
    fun withoutASessionCookieTheMintFailsAndThePageSessionOpensTheSocket() {
        WorkbenchStub.start(443)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo())
        handler.provideSocketSession(WorkbenchStub.pageSessionJson())
        handler.reportWorkbenchCapabilities(capabilities(true))
        // No cookie is set here, so the native ticket request fails and the session the page
        // provided is used instead.
        await { WorkbenchStub.connectedSockets == 1 }
        assertEquals("page-session", state().getString("ticketSource"))
    }

    @Test
    fun theAppMintsATicketWithTheWebViewCookieBeforeUsingThePageSession() {
        WorkbenchStub.start(443)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo())
        // With a session cookie in the WebView store, the app's own ticket wins even though a page
        // session was also provided.
        CookieManager.getInstance().setCookie(WorkbenchStub.baseUrl, WorkbenchStub.sessionCookie)
        handler.provideSocketSession(WorkbenchStub.pageSessionJson())
        handler.reportWorkbenchCapabilities(capabilities(true))
        await { WorkbenchStub.connectedSockets == 1 }
        assertEquals("native-ticket", state().getString("ticketSource"))
    }

    @Test
    fun envelopeFromTheSocketIsStoredAndReported() {
        WorkbenchStub.start(0)
        handler.provideSocketSession(WorkbenchStub.pageSessionJson())
        handler.reportWorkbenchCapabilities(capabilities(true))
        // The stub pushes envelope ntf-stub-1. Seeing it pending shows the socket path reached the
        // reminder store, and that receive and heartbeat times were recorded.
        await { ReminderStore(context, "authenticated-device").load().pending.any { it.notificationId == "ntf-stub-1" } }
        val state = state()
        assertTrue(state.getBoolean("capabilitySupported") && state.getBoolean("connected"))
        assertTrue(state.getLong("lastReceivedAtMs") > 0 && state.getLong("lastHeartbeatAtMs") > 0)
    }

    @Test
    fun reconnectsAfterBackoffWhenTheSocketFails() {
        WorkbenchStub.start(0)
        // The capability is reported before the session here, the reverse of the other tests;
        // either order ends connected.
        handler.reportWorkbenchCapabilities(capabilities(true))
        handler.provideSocketSession(WorkbenchStub.pageSessionJson())
        await { WorkbenchStub.connectedSockets == 1 }
        WorkbenchStub.disconnectAll()
        await { !state().getBoolean("connected") }
        // The close lands on OkHttp's thread, so the backoff is let pass until the reconnect is in.
        await {
            // Each poll advances the main looper by the first backoff delay, because the reconnect
            // is scheduled there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SocketReconnectPolicy.delayMillisForAttempt(0)))
            WorkbenchStub.connectedSockets == 1
        }
    }

    @Test
    fun withdrawingTheCapabilityLeavesTheSocketToThePage() {
        WorkbenchStub.start(0)
        handler.reportWorkbenchCapabilities(capabilities(true))
        handler.provideSocketSession(WorkbenchStub.pageSessionJson())
        await { WorkbenchStub.connectedSockets == 1 }
        handler.reportWorkbenchCapabilities(capabilities(false))
        // The channel flips to PAGE at once, while the socket closes asynchronously, hence the
        // await.
        assertEquals(NativeSocketChannel.PAGE, NativeNotificationSocketController.activeChannel())
        await { WorkbenchStub.connectedSockets == 0 }
        assertFalse(state().getBoolean("connected"))
    }

    @Test
    fun identityRequiredTearsTheNativeChannelDown() {
        WorkbenchStub.start(443)
        // Even with the capability on and a cookie set, a stub that reports no identity makes the
        // controller fall back to the page channel.
        WorkbenchStub.identityPresent = false
        ShadowWebView.setCurrentWebViewPackage(PackageInfo())
        CookieManager.getInstance().setCookie(WorkbenchStub.baseUrl, WorkbenchStub.sessionCookie)
        handler.reportWorkbenchCapabilities(capabilities(true))
        await { NativeNotificationSocketController.activeChannel() == NativeSocketChannel.PAGE }
    }

    @Test
    fun expiredSessionIsNotUsed() {
        WorkbenchStub.start(0)
        // Past under the real clock and under Robolectric's, which the app's package reads.
        handler.provideSocketSession(WorkbenchStub.pageSessionJson(expiresAt = Instant.ofEpochMilli(1)))
        handler.reportWorkbenchCapabilities(capabilities(true))
        // A fixed sleep replaces await because success here means that nothing connects.
        Thread.sleep(300)
        assertEquals(0, WorkbenchStub.connectedSockets)
        assertFalse(state().getBoolean("connected"))
    }

    private fun capabilities(nativeSocket: Boolean) =
        JSONObject().put("capabilities", JSONObject().put("nativeSocket", nativeSocket)).toString()

    /**
     * stateJson wraps its fields in a data object.
     */
    private fun state() = JSONObject(NativeNotificationSocketController.stateJson()).getJSONObject("data")

    private fun await(condition: () -> Boolean) {
        // Polls up to 250 times at 20 ms, about five seconds. A last assert then fails with the
        // condition's final value.
        repeat(250) { if (!condition()) Thread.sleep(20) }
        assertTrue(condition())
    }
}
