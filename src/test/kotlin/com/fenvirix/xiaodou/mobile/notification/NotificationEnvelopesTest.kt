/*
 * Exercises WorkbenchNotificationHandler under Robolectric, end to end. Legacy v1 and strict v2
 * envelopes go in through the bridge methods. The test then checks what lands in three places: the
 * shadow NotificationManager, the ReminderStore pending list, and the timing preferences. Sign-in
 * state is one shared-preferences flag that gates delivery. Other tests cover the unread badge,
 * the summary snapshot, and the action loop. In that loop, a tapped notification action waits in
 * NativeNotificationActionInbox until the page completes it. That loop also has pure parse and
 * retention rules, which the last test checks.
 */
package com.fenvirix.xiaodou.mobile.notification

import android.app.NotificationManager
import com.fenvirix.xiaodou.mobile.MainActivity
import com.fenvirix.xiaodou.mobile.NotificationSummarySnapshot
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.reminder.ReminderAction
import com.fenvirix.xiaodou.mobile.reminder.ReminderStore
import com.fenvirix.xiaodou.mobile.start.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationEnvelopesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    /**
     * Fetched through of(app) on every access, so the test never holds its own handler instance.
     */
    private val handler get() = WorkbenchNotificationHandler.of(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications
    /**
     * Reads pending reminders back from the store under the "authenticated-device" key, where
     * these tests expect delivered envelopes to end up.
     */
    private fun pending() = ReminderStore(app, "authenticated-device").load().pending

    /**
     * Sets the same preference the handler checks. Before this call, enqueueing answers
     * LOGIN_REQUIRED.
     */
    private fun signIn() = app.getSharedPreferences("xiaodou_overlay_state", 0).edit().putBoolean("authenticated", true).commit()

    /**
     * On success the answer carries data.status. On failure it carries error, or errorCode when
     * error is empty. A present data object with no status yields an empty string instead of
     * falling back.
     */
    private fun status(answer: String) =
        JSONObject(answer).run { optJSONObject("data")?.optString("status") ?: optString("error").ifEmpty { optString("errorCode") } }

    /**
     * Builds a v2 envelope. The extra text is spliced just before the closing brace, so it must
     * begin with a comma.
     */
    private fun v2(id: String, kind: String = "circle_task", actions: String = "\"acknowledge\"", extra: String = "") = """
        {"version":2,"correlationId":"corr-$id","notificationId":"$id","eventType":"circle.task.reminder",
         "outboxCreatedAt":"2026-01-01T00:00:00Z","notificationPersistedAt":"2026-01-01T00:00:01Z","wsPublishedAt":"2026-01-01T00:00:02Z",
         "summary":{"title":"买药","body":"记得买药","priority":"normal"},
         "subject":{"kind":"$kind","circleId":"c-1","taskId":"t-1","alertId":"a-1","occurrenceId":null},
         "allowedActions":[$actions],
         "receipt":{"required":true,"status":"pending","quickReplies":[{"code":"ACKNOWLEDGED","label":"收到"}]}$extra}
    """.trimIndent()

    private val v1 = """{"contract":"notification/v1","notification":{"contractVersion":"notification/v1","ownerWid":"w1",
        "messageId":"m1","type":"todo","title":"交水费","summary":"今天截止","source":"todo","revision":1,"state":"read"}}"""

    @Test
    fun envelopesAreStoredDeliveredGatedAndTimed() {
        assertEquals("LOGIN_REQUIRED", status(handler.enqueueNotification(v1)))
        signIn()
        // After sign-in the same v1 payload is scheduled, and its summary becomes the notification
        // text. Sending it a second time reports unchanged, with no second notification. A v1
        // contract with no notification object is invalid.
        assertEquals("scheduled", status(handler.enqueueNotification(v1)))
        assertEquals("今天截止", notifications.single().extras.getCharSequence("android.text").toString())
        assertEquals("unchanged", status(handler.enqueueNotification(v1)))
        assertEquals("INVALID_NOTIFICATION_PAYLOAD", status(handler.enqueueNotification("""{"contract":"notification/v1"}""")))
        assertEquals("scheduled", status(handler.enqueueNotificationV2(v2("n1", extra = ",\"targetRoute\":\"#/messages\""))))
        // Re-sending the v2 id n1 is also unchanged, so only the v1 and n1 notifications exist.
        assertEquals("unchanged", status(handler.enqueueNotificationV2(v2("n1", extra = ",\"targetRoute\":\"#/messages\""))))
        assertEquals(2, notifications.size)
        // Each stage name is written into one opaque string in the timing preferences, so the test
        // only checks that each name appears.
        val stages = app.getSharedPreferences("xiaodou_notification_timing", 0).getString("opaque_events_v1", "")!!
        assertTrue(listOf("v2Received", "outboxCreatedAt", "wsPublishedAt", "nativeReceivedAt").all { it in stages })
        // An envelope naming n1 as its related notification reports related_update. It does not
        // become a pending reminder of its own.
        assertEquals("related_update", status(handler.enqueueNotificationV2(v2("n9", extra = ",\"targetRoute\":\"#/messages\",\"relatedNotificationId\":\"n1\""))))
        assertTrue(pending().none { it.messageId == "n9" })
    }

    @Test
    fun strictV2CheckGatewayProjectionAndEmergencyFallback() {
        signIn()
        val gateway = v2("n2", extra = ",\"eventId\":\"e\",\"audience\":\"all\",\"actorDisplayName\":\"妈妈\",\"actorAvatarUrl\":\"https://a.example/m.png\"")
        // A v2 envelope wrapped as data.notification is accepted through the v1 entry point. The
        // extra gateway fields it carries are tolerated.
        assertEquals("scheduled", status(handler.enqueueNotification("""{"data":{"notification":$gateway}}""")))
        val projected = pending().single { it.messageId == "n2" }
        // With no targetRoute given, the route is built from the subject as focus, taskId and
        // circle query values. The sender label comes from actorDisplayName.
        assertEquals("妈妈" to "#/messages?focus=n2&taskId=t-1&circle=c-1", projected.senderLabel to projected.targetRoute)
        assertEquals(listOf(ReminderAction.ACKNOWLEDGE), projected.actions)
        // Strict v2 rejects an unknown top-level field and an unknown action. An emergency-alert
        // subject is still scheduled despite a bogus action, but it keeps no actions at all.
        assertEquals("INVALID_NOTIFICATION_PAYLOAD", status(handler.enqueueNotificationV2(v2("n3", extra = ",\"targetRoute\":\"#/messages\",\"foo\":1"))))
        assertEquals("INVALID_NOTIFICATION_PAYLOAD", status(handler.enqueueNotificationV2(v2("n4", actions = "\"acknowledge\",\"bogus\""))))
        val emergency = v2("n5", kind = "circle_emergency_alert", actions = "\"responding\",\"bogus\"")
        assertEquals("scheduled", status(handler.enqueueNotificationV2(emergency)))
        assertEquals(emptyList<ReminderAction>(), pending().single { it.messageId == "n5" }.actions)
    }

    @Test
    fun stateUpdatesRemoveOrParkReminders() {
        signIn()
        // Marking the v1 message handled first makes a later enqueue of it report unchanged.
        assertEquals("handled", status(handler.updateNotificationState(v1)))
        assertEquals("unchanged", status(handler.enqueueNotification(v1)))
        handler.enqueueNotificationV2(v2("n1", extra = ",\"targetRoute\":\"#/messages\""))
        fun lifecycle(name: String) =
            """{"version":2,"notificationId":"n1","correlationId":"corr-n1","lifecycle":"$name","allowedActions":[]}"""
        // An expired lifecycle parks the reminder, so it stays pending. Acknowledged removes it.
        // An unknown lifecycle name is an invalid payload.
        assertEquals("expired", status(handler.updateNotificationState(lifecycle("expired"))))
        assertEquals(1, pending().size)
        assertEquals("acknowledged", status(handler.updateNotificationState(lifecycle("acknowledged"))))
        assertTrue(pending().isEmpty())
        assertEquals("INVALID_NOTIFICATION_PAYLOAD", status(handler.updateNotificationState(lifecycle("gone"))))
    }

    @Test
    fun unreadCountAndSummaryAreKept() {
        // A non-numeric unreadCount is refused. A numeric one becomes the badge count, while the
        // summary stays null until one is published.
        assertEquals("INVALID_UNREAD_COUNT", status(handler.publishNotificationUnreadCount("""{"unreadCount":"x"}""")))
        assertTrue(JSONObject(handler.publishNotificationUnreadCount("""{"unreadCount":4}""")).getBoolean("ok"))
        assertEquals(4, handler.badgeCount())
        assertNull(handler.notificationSummary())
        val summary = handler.publishNotificationSummary(
            """{"unreadCount":2,"items":[{"title":"买药","source":"红豆圈","createdAtEpochMs":5},{"title":"交费","source":"系统","createdAtEpochMs":9}]}""",
        )
        // The title embeds the count 2. The snapshot keeps titles and sources in item order, plus
        // the 9 from the last item. An empty object is rejected.
        assertEquals("你有 2 条待处理提醒", JSONObject(summary).getString("title"))
        assertEquals(NotificationSummarySnapshot(2, listOf("买药", "交费"), listOf("红豆圈", "系统"), 9L), handler.notificationSummary())
        assertEquals("INVALID_NOTIFICATION_SUMMARY", status(handler.publishNotificationSummary("{}")))
    }

    @Test
    fun notificationActionReachesThePageUntilCompleted() {
        val page = host.launch() as MainActivity
        signIn()
        NativeNotificationActionInbox.clear()
        // The page declaring in-place actions switches the inbox into the mode where the page, not
        // a relaunch, settles the action.
        assertTrue(JSONObject(handler.reportWorkbenchCapabilities("""{"build":"b1","capabilities":{"inPlaceNotificationAction":true}}""")).getBoolean("ok"))
        assertTrue(NativeNotificationActionInbox.pageSettlesActionsInPlace())
        page.enqueueNotificationV2(v2("n1", extra = ",\"targetRoute\":\"#/messages\""))
        // Sending the notification's only action intent, acknowledge, puts that envelope into the
        // inbox for the page.
        notifications.single().actions.single().actionIntent.send()
        host.settle()
        val expected = JSONObject("""{"notificationId":"n1","correlationId":"corr-n1","targetRoute":"#/messages","action":"acknowledge"}""").toString()
        assertEquals(expected, page.consumePendingNotificationAction())
        // Consuming does not remove the action. Only completing it by notificationId clears the
        // inbox, after which consume answers NO_PENDING_ACTION.
        assertEquals(expected, page.consumePendingNotificationAction())
        assertTrue(JSONObject(page.completePendingNotificationAction("""{"notificationId":"n1"}""")).getBoolean("ok"))
        assertEquals(NativeNotificationActionInbox.NO_PENDING_ACTION, page.consumePendingNotificationAction())
    }

    @Test
    fun envelopeParsingAndQueueRetention() {
        val good = """{"notificationId":"n1","correlationId":"","targetRoute":"#/messages","action":"complete"}"""
        assertEquals("complete", NativeNotificationActionEnvelope.parse(good).getOrThrow().action)
        // An empty correlationId is accepted. Parsing fails for an action outside the known set,
        // an extra field, or a targetRoute that is not a hash route.
        assertTrue(NativeNotificationActionEnvelope.parse(good.replace("complete", "snooze")).isFailure)
        assertTrue(NativeNotificationActionEnvelope.parse(good.replace("}", ",\"x\":1}")).isFailure)
        assertTrue(NativeNotificationActionEnvelope.parse(good.replace("#/messages", "https://evil.example")).isFailure)
        var now = 0L
        // An injected clock drives retention. An offer at 0 is still returned at 900 ms, still
        // inside the 1,000 ms window, and again on a repeat consume. At 2,000 ms it is gone.
        val queue = PendingNotificationActionQueue(retentionMillis = 1_000, nowMillis = { now })
        queue.offer(good, "n1")
        assertEquals(good, queue.consume())
        now = 900
        assertEquals(good, queue.consume())
        now = 2_000
        assertNull(queue.consume())
    }
}
