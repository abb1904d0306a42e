/*
 * Tests of the local reminder layer, mostly called through WorkbenchNotificationHandler as the
 * page would. They cover timed reminders and their alarms, revisioned occurrences with reconcile
 * and cancel, delivery as a notification while locked, skipping of expired reminders, the page
 * bridge answering with no activity, the store codec, and the bubble-versus-notification routing
 * table. Sign-in is a shared preference flag, and scheduling and listing answer LOGIN_REQUIRED
 * until it is set. Alarms and notifications are read from Robolectric's shadows.
 */
package com.fenvirix.xiaodou.mobile.reminder

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.Vibrator
import com.fenvirix.xiaodou.mobile.WebViewHost
import com.fenvirix.xiaodou.mobile.WorkbenchNotificationHandler
import com.fenvirix.xiaodou.mobile.assistant.AssistantBridgeRegistry
import com.fenvirix.xiaodou.mobile.overlay.ReminderDeliveryPolicyResolver
import com.fenvirix.xiaodou.mobile.start.AppHost
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalRemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost()
    private val handler get() = WorkbenchNotificationHandler.of(app)
    /**
     * Re-read on each access, so every check sees the current alarm list.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * Sets the flag that marks the device as signed in; commit writes it before the next call.
     */
    private fun signIn() = app.getSharedPreferences("xiaodou_overlay_state", 0).edit().putBoolean("authenticated", true).commit()

    private fun json(text: String) = JSONObject(text)

    @Test
    fun timedReminderIsStoredArmedMovedReportedAndCancelled() {
        // Before sign-in the call answers with an error code and creates nothing.
        assertEquals("LOGIN_REQUIRED", json(handler.scheduleLocalReminder(60_000, "喝水", "")).getString("errorCode"))
        signIn()
        val created = json(handler.scheduleLocalReminder(60_000, "喝水", ""))
        val id = created.getString("messageId")
        // The armed alarm fires exactly at the reported delivery time.
        assertEquals(created.getLong("deliverAtEpochMs"), alarms.single().triggerAtTime)
        assertEquals("pending", json(handler.listLocalReminders()).getJSONArray("reminders").getJSONObject(0).getString("status"))
        // Moving by one minute replaces the alarm rather than adding a second one, as single()
        // requires.
        val later = created.getLong("deliverAtEpochMs") + 60_000
        assertTrue(json(handler.rescheduleLocalReminder(id, later)).getBoolean("ok"))
        assertEquals(later, alarms.single().triggerAtTime)
        // Reporting delivery twice is idempotent: the second answer says alreadyReported.
        assertFalse(json(handler.reportLocalReminderDelivered(id, later)).getBoolean("alreadyReported"))
        assertTrue(json(handler.reportLocalReminderDelivered(id, later)).getBoolean("alreadyReported"))
        // Cancel disarms the alarm; a repeat cancel answers alreadyHandled, not an error.
        assertFalse(json(handler.cancelLocalReminder(id)).getBoolean("alreadyHandled"))
        assertTrue(alarms.isEmpty())
        assertTrue(json(handler.cancelLocalReminder(id)).getBoolean("alreadyHandled"))
        assertEquals("INVALID_REMINDER", json(handler.scheduleLocalReminder(60_000, " ", "")).getString("errorCode"))
        // A blank title and a delay of eight days are both rejected as INVALID_REMINDER.
        assertEquals("INVALID_REMINDER", json(handler.scheduleLocalReminder(8L * 24 * 3_600_000, "喝水", "")).getString("errorCode"))
        // An unknown id answers REMINDER_NOT_FOUND, unlike a repeat cancel of a known one.
        assertEquals("REMINDER_NOT_FOUND", json(handler.cancelLocalReminder("local:nope")).getString("errorCode"))
    }

    @Test
    fun occurrencesAreUpsertedRescheduledReconciledAndCancelledWithTheirAlarms() {
        signIn()
        // scheduledAt carries no zone; the expected alarm time below reads it in Asia/Shanghai.
        val occurrence = """{"occurrenceId":"occ-1","title":"复诊","scheduledAt":"2030-01-02T09:00:00","revision":2}"""
        // Wraps occurrences in the local-reminder/v1 contract envelope these calls use.
        fun upsert(value: String) = """{"contract":"local-reminder/v1","occurrences":[$value]}"""
        fun status(answer: String) = json(answer).getJSONObject("data").getJSONArray("accepted").getJSONObject(0).getString("status")
        assertEquals("scheduled", status(handler.upsertLocalReminderOccurrences(upsert(occurrence))))
        // Revision 1 after revision 2 is reported unchanged, so an older revision does not
        // overwrite a newer one.
        assertEquals("unchanged", status(handler.upsertLocalReminderOccurrences(upsert(occurrence.replace(":2}", ":1}")))))
        // The moved copy has a new time and revision 3; replace edits the JSON text directly.
        val moved = occurrence.replace("09:00", "10:00").replace(":2}", ":3}")
        assertEquals("scheduled", status(handler.rescheduleLocalReminderOccurrence("""{"contract":"local-reminder/v1","occurrence":$moved}""")))
        val tenOClock = LocalDateTime.parse("2030-01-02T10:00:00").atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        assertEquals(tenOClock, alarms.single().triggerAtTime)
        // A full snapshot with revision 4 schedules again; a wrong contract string is refused with
        // INVALID_CONTRACT.
        val snapshot = """{"contract":"local-reminder/v1","snapshot":{"occurrences":[${moved.replace(":3}", ":4}")}]}}"""
        assertEquals("scheduled", status(handler.reconcileLocalReminders(snapshot)))
        assertEquals("INVALID_CONTRACT", json(handler.reconcileLocalReminders("""{"contract":"x"}""")).getString("errorCode"))
        // Cancelling by id reports the id back and removes its alarm.
        val cancelled = json(handler.cancelLocalReminderOccurrences("""{"contract":"local-reminder/v1","occurrenceIds":["occ-1"]}"""))
        assertEquals("occ-1", cancelled.getJSONObject("data").getJSONArray("cancelledOccurrenceIds").getString(0))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun dueTimerIsDeliveredOnceAsNotificationWithFeedbackWhenLocked() {
        signIn()
        // With the keyguard locked the due reminder goes to the system notification.
        shadowOf(app.getSystemService(KeyguardManager::class.java)!!).setKeyguardLocked(true)
        handler.scheduleLocalReminder(60_000, "喝水", "")
        // 61 s covers the 60 s delay; AppHost fires the alarm once the clock passes it.
        host.waitFor(61_000)
        // The title lands in the notification's text extra, and a vibration pattern is set.
        assertEquals("喝水", notifications.single().extras.getCharSequence("android.text").toString())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)!!).pattern.isNotEmpty())
        assertEquals("delivered", json(handler.listLocalReminders()).getJSONArray("reminders").getJSONObject(0).getString("status"))
        // After clearing notifications a second delivery pass posts nothing, since the reminder is
        // already delivered.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        ReminderDeliveryService.deliverDueReminders(app)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun expiredReminderIsNotDelivered() {
        val now = System.currentTimeMillis()
        // The store is filled directly, past the handler and sign-in, with a reminder whose last
        // argument lies an hour before now.
        val expired = LocalReminderFactory.create(60_000, "过期", "", now - 3_600_000)!!
        ReminderStore(app, "authenticated-device").save(ReminderStoredState(pending = listOf(expired)))
        ReminderDeliveryService.deliverDueReminders(app)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun pageCallsAnswerWithNoActivityAttached() {
        // The overlay flags are written before the WebView exists, so getOverlayState reports
        // state that no activity set.
        app.getSharedPreferences("xiaodou_overlay_state", 0).edit()
            .putBoolean("overlay_requested", true).putBoolean("ball_hidden", true).commit()
        // A WebViewHost built on the application alone, with no activity, supplies the
        // XiaodouNative bridge.
        val webView = WebViewHost(app, "https://preview.workbench.example/mobile-workbench/", {}, { null }, AssistantBridgeRegistry.get(app)).create()
        val bridge = shadowOf(webView).getJavascriptInterface("XiaodouNative")
        // Picks the bridge method by name and count and passes arguments as given, so their types
        // must already match, as 60_000L does for a long.
        fun call(name: String, vararg args: Any) =
            JSONObject(bridge.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(bridge, *args) as String)
        // The bridge gives the same LOGIN_REQUIRED answer as the handler before sign-in.
        assertEquals("LOGIN_REQUIRED", call("listLocalReminders").getString("errorCode"))
        signIn()
        assertTrue(call("scheduleLocalReminder", 60_000L, "喝水", "").getBoolean("ok"))
        assertEquals(1, call("listLocalReminders").getJSONArray("reminders").length())
        val state = call("getOverlayState")
        assertTrue(state.getBoolean("requested") && state.getBoolean("ballHidden"))
    }

    @Test
    fun codecRoundTripsEveryFieldAndReadsEmptyOrBrokenTextAsEmpty() {
        // Every field is filled so the round trip compares each of them.
        val message = ReminderMessage(
            "notification-v2", "m1", "o1", "u1", 7, ReminderSource.CIRCLE, "circle_task_notification",
            ReminderPriority.IMPORTANT, "红豆圈", "标题", "摘要", "private", listOf(ReminderAction.ACKNOWLEDGE, ReminderAction.COMPLETE),
            10, 20, ReminderDeliveryPolicy.BUBBLE_ONLY, "n1", "c1", "#/messages", "妈妈", "https://a.example/p.png", "家人圈",
        )
        // The map holds a zero value so zeros are checked too.
        val state = ReminderStoredState(listOf(message), setOf("h:1"), setOf("m1:o1"), mapOf("m1:o1" to 7L, "x" to 0L), "cursor-9")
        assertEquals(state, ReminderStoreCodec.decode(ReminderStoreCodec.encode(state)))
        // Empty text and JSON cut off before its closing brace both decode to the default empty
        // state instead of throwing.
        assertEquals(ReminderStoredState(), ReminderStoreCodec.decode(""))
        assertEquals(ReminderStoredState(), ReminderStoreCodec.decode("{\"pending\":[{}]"))
    }

    @Test
    fun resolverRoutes() {
        // Reduces each decision to the pair (showBubble, showSystemNotification).
        fun route(policy: ReminderDeliveryPolicy, locked: Boolean, overlay: Boolean, expired: Boolean = false) =
            ReminderDeliveryPolicyResolver.resolve(policy, locked, overlay, expired).let { it.showBubble to it.showSystemNotification }
        // ADAPTIVE shows the bubble only when unlocked with the overlay available; otherwise the
        // system notification.
        assertEquals(true to false, route(ReminderDeliveryPolicy.ADAPTIVE, locked = false, overlay = true))
        assertEquals(false to true, route(ReminderDeliveryPolicy.ADAPTIVE, locked = true, overlay = true))
        assertEquals(false to true, route(ReminderDeliveryPolicy.ADAPTIVE, locked = false, overlay = false))
        // Without the overlay even BUBBLE_AND_SYSTEM falls back to the notification alone, and
        // BUBBLE_ONLY does so when locked.
        assertEquals(false to true, route(ReminderDeliveryPolicy.BUBBLE_AND_SYSTEM, locked = false, overlay = false))
        assertEquals(false to true, route(ReminderDeliveryPolicy.BUBBLE_ONLY, locked = true, overlay = true))
        assertEquals(false to true, route(ReminderDeliveryPolicy.SYSTEM_ONLY, locked = false, overlay = true))
        // An expired reminder gets neither, even under SYSTEM_ONLY.
        assertEquals(false to false, route(ReminderDeliveryPolicy.SYSTEM_ONLY, locked = false, overlay = true, expired = true))
    }
}
