/*
 * Tests that drive the whole app through AppHost and read the windows the app adds through the
 * window manager, compared as their visible texts joined by |. Each test starts signed in with the
 * overlay enabled, then follows one surface end to end: a due local reminder bubble and its
 * buttons, a task notification whose button reaches the page, the SOS fixture's time limit, the
 * unread summary opened from the ball, and the compact assistant opened by a double tap.
 */
package com.fenvirix.xiaodou.mobile.overlay

import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.fenvirix.xiaodou.mobile.MainActivity
import com.fenvirix.xiaodou.mobile.R
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionInbox
import com.fenvirix.xiaodou.mobile.reminder.ReminderStore
import com.fenvirix.xiaodou.mobile.start.AppHost
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlaySurfacesTest {
    private val host = AppHost()
    private val app = host.app
    private val handler get() = WorkbenchNotificationHandler.of(app)

    @Before
    fun guardOn() {
        // The signed-in flag is written before launch so the app starts as an authenticated
        // device; setOverlayEnabled then runs as a page call and settles.
        app.getSharedPreferences("xiaodou_overlay_state", 0).edit().putBoolean("authenticated", true).commit()
        host.launch()
        host.call("setOverlayEnabled", true)
    }

    private fun window(id: Int): View? = host.windows().firstOrNull { it.id == id }

    private fun texts(id: Int) = host.texts(window(id)!!).joinToString("|")

    /**
     * Advances only the main looper's clock; unlike AppHost.waitFor it fires no alarms.
     */
    private fun idleMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    @Test
    fun dueTimerBubbleSnoozesAcknowledgesAndClosesOnThisDevice() {
        handler.scheduleLocalReminder(1_000, "喝水", "起来活动一下")
        // Waiting 1.5 s lets the 1 s alarm fire through AppHost's alarm step.
        host.waitFor(1_500)
        val bubble = texts(R.id.reminder_bubble_shell)
        assertTrue(bubble, bubble.matches(Regex("小豆 · 喝水\\|\\d\\d:\\d\\d\\|×\\|起来活动一下\\|关闭提醒\\|稍后提醒")))
        assertEquals(View.VISIBLE, window(R.id.reminder_bubble_shell)!!.findViewById<View>(R.id.reminder_alarm_label)!!.visibility)
        host.tap("reminder_primary_action")
        // Only the alarm whose intent data uses the reminder scheme counts, and single() fails if
        // snoozing armed none or several; it must lie at least nine minutes ahead.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.data?.scheme == "reminder" }
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 9 * 60_000)
        // The secondary action empties the local list while the bubble stays until closed.
        host.tap("reminder_secondary_action")
        assertEquals(0, JSONObject(handler.listLocalReminders()).getJSONArray("reminders").length())
        host.tap("reminder_close")
        assertNull(window(R.id.reminder_bubble_shell))
    }

    @Test
    fun taskNotificationCompleteGoesToThePageThroughTheWorkbench() {
        // The payload offers acknowledge and complete; the bubble labels them its own way, not
        // with the quick-reply labels.
        handler.enqueueNotificationV2(
            """{"version":2,"correlationId":"corr-n1","notificationId":"n1","eventType":"circle.task.reminder","targetRoute":"#/messages",
             "outboxCreatedAt":"2026-01-01T00:00:00Z","notificationPersistedAt":"2026-01-01T00:00:01Z","wsPublishedAt":"2026-01-01T00:00:02Z",
             "summary":{"title":"买药","body":"记得买药","priority":"normal"},
             "subject":{"kind":"circle_task","circleId":"c-1","taskId":"t-1","occurrenceId":null},
             "allowedActions":["acknowledge","complete"],
             "receipt":{"required":true,"status":"pending","quickReplies":[{"code":"ACKNOWLEDGED","label":"收到"},{"code":"COMPLETED","label":"完成"}]}}""",
        )
        host.settle()
        assertTrue(texts(R.id.reminder_bubble_shell).endsWith("记得买药|我知道了|已完成"))
        host.tap("reminder_primary_action")
        // The complete action reaches the page as a JSON extra on MainActivity's intent and is
        // also queued in the native action inbox.
        val sent = host.activity!!.get().intent.getStringExtra(MainActivity.EXTRA_NOTIFICATION_ACTION)
        assertEquals("complete", JSONObject(sent!!).getString("action"))
        assertEquals("n1", JSONObject(NativeNotificationActionInbox.consumeJson()).getString("notificationId"))
        host.tap("reminder_close")
        // Closing the bubble leaves nothing pending in the authenticated device's store.
        assertTrue(ReminderStore(app, "authenticated-device").load().pending.isEmpty())
    }

    @Test
    fun sosFixtureStaysUntilActedOnAndIsReleasedAfterItsStickyLimit() {
        FloatingOverlayService.showFixture(app, "sos")
        host.settle()
        assertTrue(texts(R.id.reminder_bubble_shell).endsWith("SOS|×|请尽快确认并联系|我已看到|正在联系"))
        idleMinutes(29)
        host.tap("reminder_primary_action")
        assertNull(window(R.id.reminder_bubble_shell))
        FloatingOverlayService.showFixture(app, "sos")
        host.settle()
        // Left untouched, the second SOS bubble is gone after 31 minutes, while the first was
        // still there at 29.
        idleMinutes(31)
        assertNull(window(R.id.reminder_bubble_shell))
    }

    @Test
    fun unreadSummaryShowsWhatThePagePublishedAndOpensTheMessages() {
        // unreadCount is 4 but only two items are sent; the summary shows 4 as the badge yet
        // counts two titles, and the second item has no createdAtEpochMs.
        handler.publishNotificationSummary(
            """{"unreadCount":4,"items":[{"title":"交水费","source":"待办","createdAtEpochMs":${System.currentTimeMillis()}},{"title":"复诊","source":"红豆圈"}]}""",
        )
        host.tap("floating_ball_root")
        // The wait lets a single tap's delay run out before the summary window is read.
        host.waitFor(400)
        val summary = texts(R.id.unread_summary_shell)
        assertTrue(summary, summary.matches(Regex("未读消息\\|4\\|你有 2 条待处理提醒\\|交水费、复诊\\|\\d\\d:\\d\\d\\|待办 · 红豆圈\\|稍后再看\\|查看全部")))
        host.tap("unread_summary_open_all")
        assertNull(window(R.id.unread_summary_shell))
        // Opening all closes the summary and loads the #/messages route in the workbench WebView.
        assertTrue(shadowOf(host.webView()).lastLoadedUrl.endsWith("#/messages"))
    }

    @Test
    fun doubleTapOpensTheCompactAssistantThatResizesFromItsCorner() {
        host.setOnline(true)
        host.tap("floating_ball_root")
        host.tap("floating_ball_root")
        // The assistant window is found by the surface and anchor in its WebView's URL.
        val overlay = host.windows().single { root ->
            (root as? FrameLayout)?.getChildAt(0).let { it is WebView && shadowOf(it).lastLoadedUrl.contains("surface=assistant-overlay&anchor=right") }
        } as FrameLayout
        val params = overlay.layoutParams as WindowManager.LayoutParams
        assertTrue(params.width > 240)
        // Child 0 is the WebView and child 1 the resize corner; a drag of −2000 on both axes
        // shrinks the width to 240, its lower bound.
        val corner = overlay.getChildAt(1)
        val now = SystemClock.uptimeMillis()
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        corner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -2_000f, -2_000f, 0))
        assertEquals(240, params.width)
    }
}
