package com.fenvirix.xiaodou.mobile

import android.content.Context
import android.provider.Settings
import com.fenvirix.xiaodou.mobile.notification.AndroidNativeNotificationTimingRecorder
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionInbox
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationBridge
import com.fenvirix.xiaodou.mobile.notification.socket.NativeNotificationSocketController
import com.fenvirix.xiaodou.mobile.notification.socket.NativeSocketSession
import com.fenvirix.xiaodou.mobile.overlay.FloatingOverlayService
import com.fenvirix.xiaodou.mobile.overlay.ReminderSummary
import com.fenvirix.xiaodou.mobile.reminder.AndroidLocalReminderRepository
import com.fenvirix.xiaodou.mobile.reminder.LocalReminderBridge
import com.fenvirix.xiaodou.mobile.reminder.ReminderClock
import com.fenvirix.xiaodou.mobile.reminder.ReminderDeliveryService
import com.fenvirix.xiaodou.mobile.reminder.ReminderQueue
import com.fenvirix.xiaodou.mobile.reminder.ReminderStore
import org.json.JSONArray
import org.json.JSONObject

/** What the page last published for the unread summary. */
data class NotificationSummarySnapshot(
    val unreadCount: Int,
    val titles: List<String>,
    val sources: List<String>,
    val newestAtEpochMs: Long?,
)

/**
 * The bridge's answers when no Activity is attached, over the same reminder and notification
 * bridges as MainActivity and behind the same signed-in check. It also keeps what the page
 * publishes for the ball's badge and the unread summary.
 */
class WorkbenchNotificationHandler private constructor(private val context: Context) {
    private val localReminderBridge = LocalReminderBridge(AndroidLocalReminderRepository(context))
    private val nativeNotificationBridge = NativeNotificationBridge(
        repository = AndroidLocalReminderRepository(context),
        deliverDue = {
            ReminderDeliveryService.deliverDueReminders(context)
        },
        timingRecorder = AndroidNativeNotificationTimingRecorder(context),
    )

    @Volatile private var publishedUnreadCount: Int? = null
    @Volatile private var publishedSummary: NotificationSummarySnapshot? = null

    fun overlayState(): String {
        val preferences = overlayPreferences()
        val requested = preferences.getBoolean("overlay_requested", false)
        return JSONObject()
            .put("supported", true)
            .put("requested", requested)
            .put("reauthRequired", preferences.getBoolean("reauth_required", false))
            .put("active", FloatingOverlayService.isActive())
            .put("permissionGranted", Settings.canDrawOverlays(context))
            .put("ballHidden", preferences.getBoolean("ball_hidden", false))
            .put("online", requested)
            .toString()
    }

    fun scheduleLocalReminder(delayMillis: Long, title: String, summary: String): String =
        ifAuthenticated { localReminderBridge.createLocalReminder(delayMillis, title, summary) }

    fun listLocalReminders(): String =
        ifAuthenticated { localReminderBridge.listLocalReminders() }

    fun cancelLocalReminder(messageId: String): String =
        ifAuthenticated { localReminderBridge.cancelLocalReminder(messageId) }

    fun rescheduleLocalReminder(messageId: String, deliverAtEpochMs: Long): String =
        ifAuthenticated { localReminderBridge.rescheduleLocalReminder(messageId, deliverAtEpochMs) }

    fun reportLocalReminderDelivered(messageId: String, deliveredAtEpochMs: Long): String =
        ifAuthenticated { localReminderBridge.reportLocalReminderDelivered(messageId, deliveredAtEpochMs) }

    fun upsertLocalReminderOccurrences(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.upsertLocalReminderOccurrences(payloadJson) }

    fun cancelLocalReminderOccurrences(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.cancelLocalReminderOccurrences(payloadJson) }

    fun rescheduleLocalReminderOccurrence(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.rescheduleLocalReminderOccurrence(payloadJson) }

    fun reconcileLocalReminders(payloadJson: String): String =
        ifAuthenticated { localReminderBridge.reconcileLocalReminders(payloadJson) }

    fun enqueueNotification(payloadJson: String): String =
        ifAuthenticated { nativeNotificationBridge.enqueueNotification(payloadJson) }

    fun enqueueNotificationV2(payloadJson: String): String =
        ifAuthenticated { nativeNotificationBridge.enqueueNotificationV2(payloadJson) }

    fun updateNotificationState(payloadJson: String): String =
        ifAuthenticated {
            nativeNotificationBridge.updateNotificationState(payloadJson).also { result ->
                if (runCatching { JSONObject(result).optBoolean("ok") }.getOrDefault(false)) {
                    FloatingOverlayService.refreshUnreadBadge(context)
                }
            }
        }

    /** The page publishes {"unreadCount": n}; the ball's badge counts it with the local reminders. */
    fun publishNotificationUnreadCount(payloadJson: String): String {
        val count = runCatching { JSONObject(payloadJson).getInt("unreadCount") }.getOrNull()
            ?.takeIf { it >= 0 }
            ?: return "{\"ok\":false,\"errorCode\":\"INVALID_UNREAD_COUNT\"}"
        publishedUnreadCount = count
        FloatingOverlayService.refreshUnreadBadge(context)
        return JSONObject().put("ok", true).put("unreadCount", count).put("badgeCount", badgeCount()).toString()
    }

    /**
     * The page publishes {"unreadCount": n, "items": [{"title", "source", "createdAtEpochMs"}]},
     * newest first or not; the unread summary shows it.
     */
    fun publishNotificationSummary(payloadJson: String): String {
        val snapshot = runCatching {
            val root = JSONObject(payloadJson)
            val items = root.optJSONArray("items") ?: JSONArray()
            val entries = (0 until items.length()).map { items.getJSONObject(it) }
            NotificationSummarySnapshot(
                unreadCount = root.getInt("unreadCount").also { require(it >= 0) },
                titles = entries.map { it.getString("title").trim() },
                sources = entries.map { it.optString("source").trim() },
                newestAtEpochMs = entries.mapNotNull { entry ->
                    entry.optLong("createdAtEpochMs", 0L).takeIf { it > 0L }
                }.maxOrNull(),
            )
        }.getOrNull() ?: return "{\"ok\":false,\"errorCode\":\"INVALID_NOTIFICATION_SUMMARY\"}"
        publishedSummary = snapshot
        publishedUnreadCount = snapshot.unreadCount
        FloatingOverlayService.refreshUnreadBadge(context)
        val summary = ReminderSummary.build(snapshot.titles)
        return JSONObject()
            .put("ok", true)
            .put("unreadCount", snapshot.unreadCount)
            .put("title", summary.title)
            .put("body", summary.body)
            .toString()
    }

    fun reportWorkbenchCapabilities(payloadJson: String): String {
        val result = NativeNotificationActionInbox.reportWorkbenchCapabilities(payloadJson)
        if (runCatching { JSONObject(result).optBoolean("ok") }.getOrDefault(false)) {
            NativeNotificationSocketController.onCapabilityReported(
                context,
                NativeNotificationActionInbox.pageSupportsNativeSocket(),
            )
        }
        return result
    }

    fun provideSocketSession(payloadJson: String): String {
        val session = NativeSocketSession.parse(payloadJson)
            ?: return "{\"ok\":false,\"errorCode\":\"INVALID_SOCKET_SESSION\"}"
        NativeNotificationSocketController.provideSession(context, session)
        return JSONObject().put("ok", true).put("channel", NativeNotificationSocketController.activeChannel().name.lowercase()).toString()
    }

    /** ReminderQueue.badgeCount over the stored reminders and the count the page published. */
    fun badgeCount(): Int {
        val clock = ReminderClock { System.currentTimeMillis() }
        val queue = ReminderQueue(clock).apply { restore(ReminderStore(context, ACCOUNT_SCOPE).load()) }
        return queue.badgeCount(publishedUnreadCount, clock.nowMillis())
    }

    fun notificationSummary(): NotificationSummarySnapshot? = publishedSummary

    private fun overlayPreferences() = context.getSharedPreferences("xiaodou_overlay_state", Context.MODE_PRIVATE)

    private fun ifAuthenticated(block: () -> String): String =
        if (overlayPreferences().getBoolean("authenticated", false)) {
            block()
        } else {
            "{\"ok\":false,\"errorCode\":\"LOGIN_REQUIRED\"}"
        }

    companion object {
        private const val ACCOUNT_SCOPE = "authenticated-device"

        @Volatile private var instance: WorkbenchNotificationHandler? = null

        /** One handler per application context, so the page's published values are shared. */
        fun of(context: Context): WorkbenchNotificationHandler = synchronized(this) {
            val appContext = context.applicationContext
            instance?.takeIf { it.context === appContext }
                ?: WorkbenchNotificationHandler(appContext).also { instance = it }
        }
    }
}
