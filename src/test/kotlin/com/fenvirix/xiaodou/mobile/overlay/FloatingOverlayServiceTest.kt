/*
 * Drives FloatingOverlayService through AppHost, which launches the activity, calls bridge
 * methods, taps views by id name, and advances time. The tests cover the foreground guard and its
 * notification, ball dragging and menu taps, and quick messages sent through the retained WebView.
 * They also cover offline and feedback menu items, plus the unlock and watchdog paths that restore
 * the guard. Every test starts signed in with the overlay enabled.
 */
package com.fenvirix.xiaodou.mobile.overlay

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.fenvirix.xiaodou.mobile.R
import com.fenvirix.xiaodou.mobile.WorkbenchWebViewRetainer
import com.fenvirix.xiaodou.mobile.reminder.AlarmFeedbackPreferences
import com.fenvirix.xiaodou.mobile.reminder.AlarmFeedbackSettings
import com.fenvirix.xiaodou.mobile.start.AppHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FloatingOverlayServiceTest {
    private val host = AppHost()
    private val app = host.app

    /**
     * Signs in, launches the activity, and enables the overlay. This starts the guard and its ball
     * window.
     */
    @Before
    fun guardOn() {
        app.getSharedPreferences("xiaodou_overlay_state", 0).edit().putBoolean("authenticated", true).commit()
        host.launch()
        host.call("setOverlayEnabled", true)
    }

    /**
     * Finds the window whose view tree holds the id, or null when no window shows it.
     */
    private fun window(id: Int): View? = host.windows().firstOrNull { it.findViewById<View>(id) != null }

    private fun text(id: Int) = window(id)?.findViewById<TextView>(id)?.text?.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The menu opens after a delay, so the tap is followed by a 350 ms wait.
     */
    private fun openMenu() {
        host.tap("floating_ball_root")
        host.waitFor(350)
    }

    @Test
    fun guardRunsInForegroundWithBallUntilStopped() {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("小豆悬浮球守护中", notification.extras.getCharSequence("android.text").toString())
        assertNotNull(window(R.id.floating_ball_root))
        host.call("setOverlayEnabled", false)
        assertNull(window(R.id.floating_ball_root))
        // The menu taps below rely on this pause and resume bringing the ball back after it was
        // disabled.
        host.activity!!.pause().resume()
        host.settle()
        openMenu()
        host.tap("hide_floating_ball")
        // Once the ball is hidden from the menu, show() leaves it hidden while the guard stays
        // active. stopGuard then leaves a single window.
        FloatingOverlayService.show(app)
        host.settle()
        assertNull(window(R.id.floating_ball_root))
        assertTrue(FloatingOverlayService.isActive())
        host.call("stopGuard")
        assertFalse(FloatingOverlayService.isActive())
        assertEquals(1, host.windows().size)
    }

    @Test
    fun ballSnapsAfterDragAndTapsOpenSummaryMenuOrLogin() {
        val ball = window(R.id.floating_ball_root)!!
        // Dragging from x 300 to 100 and releasing snaps the ball to the left edge, x 0.
        listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 100f)
            .forEach { (action, x) -> ball.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 200f, 0)) }
        assertEquals(0, (ball.layoutParams as WindowManager.LayoutParams).x)
        host.call("publishNotificationUnreadCount", """{"unreadCount":3}""")
        // With unread items, the ball shows the count and a tap opens the unread summary instead
        // of the quick actions.
        assertEquals(listOf("3"), host.texts(ball))
        openMenu()
        assertNotNull(window(R.id.unread_summary_shell))
        assertNull(window(R.id.quick_action_sos))
        host.call("publishNotificationUnreadCount", """{"unreadCount":0}""")
        assertEquals(emptyList<String>(), host.texts(ball))
        host.tap("floating_ball_root")
        host.waitFor(300)
        // With no unread items, the quick-action menu appears between 300 and 350 ms after the
        // tap.
        assertNull(window(R.id.quick_action_sos))
        host.waitFor(50)
        assertNotNull(window(R.id.quick_action_sos))
        host.call("onAuthStateChanged", """{"type":"auth-state-changed","version":1,"state":"reauth_required","returnTo":"/goals/x"}""")
        // reauth_required swaps the normal ring for the warning ring. A tap then loads the login
        // route, with the returnTo value encoded.
        assertEquals(View.VISIBLE, ball.findViewById<View>(R.id.floating_ball_warning_ring)!!.visibility)
        assertEquals(View.GONE, ball.findViewById<View>(R.id.floating_ball_ring)!!.visibility)
        host.tap("floating_ball_root")
        assertTrue(shadowOf(host.webView()).lastLoadedUrl.endsWith("#/login?returnTo=%23%2Fgoals%2Fx"))
    }

    @Test
    fun quickMessagesGoThroughTheKeptPageAfterTheSosCountdown() {
        // Collapsing keeps the WebView attached in the retainer, so quick messages can be
        // evaluated in it without the activity.
        host.call("collapseWorkbench")
        val page = WorkbenchWebViewRetainer.peek()!!
        assertNotNull(page.parent)
        openMenu()
        host.tap("quick_action_sos")
        // The SOS countdown is cancelled, so nothing is sent for it; the home message goes out
        // instead.
        host.tap("quick_action_countdown_cancel")
        openMenu()
        host.tap("quick_action_home")
        host.waitFor(15_000)
        host.call("reportQuickMessageResult", "sent", "home", "")
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("'home'"))
        // After the 15 s wait, the latest toast says the workbench did not confirm the send. It
        // stays the latest even though a sent result is reported afterwards.
        assertEquals("工作台未确认是否发送成功，请打开工作台查看", toast())
        openMenu()
        host.tap("quick_action_sos")
        // The countdown starts at 3 and shows 1 after two seconds. It disappears at three seconds,
        // which is when SOS is evaluated in the kept page.
        assertEquals("3", text(R.id.quick_action_countdown_number))
        host.waitFor(2_000)
        assertEquals("1", text(R.id.quick_action_countdown_number))
        host.waitFor(1_000)
        assertNull(text(R.id.quick_action_countdown_number))
        assertTrue(shadowOf(page).lastEvaluatedJavascript.contains("'sos'"))
        host.call("reportQuickMessageResult", "failed", "SOS", "网络错误")
        assertEquals("发送失败：网络错误", toast())
    }

    @Test
    fun menuOpensAssistantFallbackFeedbackSettingsAndWorkbench() {
        // While offline, the assistant item opens the workbench at #/daily with a toast.
        host.setOnline(false)
        openMenu()
        host.tap("quick_action_assistant")
        assertEquals("网络不可用，已为你打开工作台", toast())
        assertTrue(shadowOf(host.webView()).lastLoadedUrl.endsWith("#/daily"))
        openMenu()
        host.tap("quick_action_reminder_feedback")
        host.tap("reminder_feedback_sound")
        // The sound toggle turns sound off and leaves vibration on.
        assertEquals(AlarmFeedbackSettings(soundEnabled = false, vibrationEnabled = true), AlarmFeedbackPreferences(app).read())
        host.call("collapseWorkbench")
        openMenu()
        host.tap("quick_action_workbench")
        // After a collapse, the workbench item returns to the same activity, which is not
        // destroyed.
        assertFalse(host.activity!!.get().isDestroyed)
    }

    @Test
    fun unlockAndWatchdogBringTheGuardBack() {
        FloatingOverlayService.hideBall(app)
        host.play("@locked on")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        host.settle()
        // A screen-on while locked keeps the ball hidden. The user-present broadcast shows it
        // again.
        assertNull(window(R.id.floating_ball_root))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        host.settle()
        assertNotNull(window(R.id.floating_ball_root))
        FloatingOverlayService.hide(app)
        host.settle()
        assertFalse(FloatingOverlayService.isActive())
        // Advancing by the watchdog interval and firing the due alarm restarts the stopped guard
        // and schedules the next alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GuardWatchdog.INTERVAL_MILLIS))
        host.fireDueAlarms()
        host.settle()
        assertNotNull(window(R.id.floating_ball_root))
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
