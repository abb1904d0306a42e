package com.fenvirix.xiaodou.mobile.overlay

import android.app.AlarmManager
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import com.fenvirix.xiaodou.mobile.MainActivity
import com.fenvirix.xiaodou.mobile.QuickMessageResultRelay
import com.fenvirix.xiaodou.mobile.R
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.WorkbenchWebViewRetainer
import com.fenvirix.xiaodou.mobile.reminder.AlarmFeedbackPreferences
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingOverlayServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val started = mutableListOf<ServiceController<FloatingOverlayService>>()

    @Before
    fun grantOverlayAndKeepWorkbench() {
        ShadowSettings.setCanDrawOverlays(true)
        WorkbenchWebViewRetainer.store(WebView(app))
    }

    /** Starts the service the way the app does: through the companion, then the started intent. */
    private fun start(call: (Context) -> Unit = FloatingOverlayService::show): ServiceController<FloatingOverlayService> {
        call(app)
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(FloatingOverlayService::class.java, intent).create().startCommand(0, 1)
            .also(started::add)
    }

    @After
    fun stopServices() {
        started.forEach { if (FloatingOverlayService.isActive()) it.destroy() }
    }

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun window(id: Int): View? = windows().firstOrNull { it.findViewById<View>(id) != null }

    private fun ball(): View = window(R.id.floating_ball_root)!!

    /** Steps the clock, so tasks that post further tasks run at their own times. */
    private fun idle(millis: Long) {
        ShadowLooper.idleMainLooper()
        repeat((millis / 50).toInt()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 10f, 10f)
    }

    private fun openMenu(): View {
        tap(ball())
        idle(350)
        return window(R.id.quick_action_sos)!!
    }

    private fun click(id: Int) = window(id)!!.findViewById<View>(id)!!.performClick()

    private fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @Test
    fun guardRunsInForegroundWithBallUntilStopped() {
        val controller = start()
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("小豆悬浮球守护中", notification.extras.getCharSequence("android.text").toString())
        assertTrue(FloatingOverlayService.isActive())
        assertNotNull(window(R.id.floating_ball_root))

        FloatingOverlayService.hideBall(app)
        assertNull(window(R.id.floating_ball_root))
        assertTrue(FloatingOverlayService.isActive())

        FloatingOverlayService.stopGuard(app)
        assertEquals(FloatingOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        controller.destroy()
        assertFalse(FloatingOverlayService.isActive())
        assertTrue(windows().isEmpty())
    }

    @Test
    fun dragReleaseSnapsBallToNearestEdge() {
        start()
        val ball = ball()
        touch(ball, MotionEvent.ACTION_DOWN, 300f, 200f)
        touch(ball, MotionEvent.ACTION_MOVE, 150f, 220f)
        touch(ball, MotionEvent.ACTION_UP, 100f, 240f)
        assertEquals(0, (ball.layoutParams as WindowManager.LayoutParams).x)
        idle(400)
        assertNull(window(R.id.quick_action_sos))
    }

    @Test
    fun singleTapOpensMenuOnlyAfterDoubleTapWindow() {
        start()
        tap(ball())
        idle(300)
        assertNull(window(R.id.quick_action_sos))
        idle(50)
        assertNotNull(window(R.id.quick_action_sos))
    }

    @Test
    fun doubleTapOpensAssistantOverlayWhenOnline() {
        setOnline(true)
        start()
        val before = windows().size
        tap(ball())
        tap(ball())
        idle(400)
        assertEquals(before + 1, windows().size)
        assertNull(window(R.id.quick_action_sos))
    }

    @Test
    fun assistantFromMenuFallsBackToWorkbenchWhenOffline() {
        setOnline(false)
        start()
        openMenu()
        click(R.id.quick_action_assistant)
        assertEquals("#/daily", shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_OPEN_ROUTE))
        assertEquals("网络不可用，已为你打开工作台", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreadCountShowsOnBadgeAndTapOpensSummary() {
        start()
        WorkbenchNotificationHandler.of(app).publishNotificationUnreadCount("{\"unreadCount\":3}")
        val badge = ball().findViewById<TextView>(R.id.floating_ball_unread_badge)!!
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("3", badge.text.toString())
        tap(ball())
        idle(350)
        assertNotNull(window(R.id.unread_summary_count))
        assertNull(window(R.id.quick_action_sos))
    }

    @Test
    fun reauthenticationShowsWarningRingAndTapOpensLogin() {
        app.getSharedPreferences("xiaodou_overlay_state", Context.MODE_PRIVATE).edit()
            .putString("return_to", "#/tasks").apply()
        start(FloatingOverlayService::enterReauthenticationState)
        assertEquals(View.VISIBLE, ball().findViewById<View>(R.id.floating_ball_warning_ring)!!.visibility)
        assertEquals(View.GONE, ball().findViewById<View>(R.id.floating_ball_ring)!!.visibility)
        tap(ball())
        assertEquals("#/tasks", shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_RETURN_TO))
    }

    @Test
    fun sosCountsDownThenSendsThroughPageAndReportsFailureReason() {
        start()
        FloatingOverlayService.adoptWorkbenchView(app)
        assertNotNull(WorkbenchWebViewRetainer.peek()!!.parent)
        openMenu()
        click(R.id.quick_action_sos)
        val number = window(R.id.quick_action_countdown_number)!!.findViewById<TextView>(R.id.quick_action_countdown_number)!!
        assertEquals("3", number.text.toString())
        idle(2_000)
        assertEquals("1", number.text.toString())
        idle(1_000)
        assertNull(window(R.id.quick_action_countdown_number))
        assertTrue(shadowOf(WorkbenchWebViewRetainer.peek()).lastEvaluatedJavascript.contains("'sos'"))
        QuickMessageResultRelay.publish("failed", "SOS", "网络错误")
        idle(0)
        assertEquals("发送失败：网络错误", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancelledCountdownSendsNothing() {
        start()
        openMenu()
        click(R.id.quick_action_sos)
        click(R.id.quick_action_countdown_cancel)
        idle(5_000)
        assertNull(shadowOf(WorkbenchWebViewRetainer.peek()).lastEvaluatedJavascript)
    }

    @Test
    fun unansweredQuickMessageIsUnconfirmedAndLateAnswerIgnored() {
        start()
        openMenu()
        click(R.id.quick_action_home)
        assertTrue(shadowOf(WorkbenchWebViewRetainer.peek()).lastEvaluatedJavascript.contains("'home'"))
        idle(15_000)
        assertEquals("工作台未确认是否发送成功，请打开工作台查看", ShadowToast.getTextOfLatestToast())
        QuickMessageResultRelay.publish("sent", "home", "")
        idle(0)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun feedbackSettingsSwitchSavesSound() {
        start()
        openMenu()
        click(R.id.quick_action_reminder_feedback)
        click(R.id.reminder_feedback_sound)
        assertFalse(AlarmFeedbackPreferences(app).read().soundEnabled)
        assertTrue(AlarmFeedbackPreferences(app).read().vibrationEnabled)
    }

    @Test
    fun menuHideKeepsBallHiddenWhileServiceRuns() {
        val controller = start()
        openMenu()
        click(R.id.hide_floating_ball)
        assertNull(window(R.id.floating_ball_root))
        controller.startCommand(0, 2)
        assertNull(window(R.id.floating_ball_root))
        assertTrue(FloatingOverlayService.isActive())
    }

    @Test
    fun unlockRestoresBallButLockedScreenOnDoesNot() {
        start()
        FloatingOverlayService.hideBall(app)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle(0)
        assertNull(window(R.id.floating_ball_root))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle(0)
        assertNotNull(window(R.id.floating_ball_root))
    }

    @Test
    fun watchdogRestoresRequestedGuard() {
        app.getSharedPreferences("xiaodou_overlay_state", Context.MODE_PRIVATE).edit()
            .putBoolean("authenticated", true).putBoolean("overlay_requested", true).apply()
        GuardWatchdogReceiver().onReceive(app, Intent(GuardWatchdog.ACTION_WATCHDOG))
        assertEquals(FloatingOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }
}
