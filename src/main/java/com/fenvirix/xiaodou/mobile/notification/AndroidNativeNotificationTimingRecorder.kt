/*
 * Keeps a rolling log of reminder notification timing events in private SharedPreferences, stored
 * as one JSON array string. Every recording call loads the whole array and trims it so the new
 * entries fit within MAX_EVENTS. It then appends objects holding notification id, correlation id,
 * stage name and epoch milliseconds, and writes the string back with an asynchronous apply. Older
 * entries are dropped first, so the log holds at most the newest 100 events.
 */
package com.fenvirix.xiaodou.mobile.notification

import android.content.Context
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class AndroidNativeNotificationTimingRecorder(context: Context) : NativeNotificationTimingRecorder {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun recordNativeReceived(message: ReminderMessage, atEpochMs: Long) {
        append(message = message, stage = "nativeReceivedAt", timestampMs = atEpochMs)
    }

    override fun recordBubbleShown(message: ReminderMessage, atEpochMs: Long) {
        append(message = message, stage = "bubbleShownAt", timestampMs = atEpochMs)
    }

    override fun recordEnvelopeTiming(message: ReminderMessage, stages: Map<String, Long>) {
        // Timings that lack either id are dropped silently.
        if (message.notificationId.isBlank() || message.correlationId.isBlank()) return
        // Output order follows ENVELOPE_STAGES, not the map, and keys outside that list are
        // ignored. For example, {wsPublishedAt, outboxCreatedAt} writes outboxCreatedAt then
        // wsPublishedAt, after trimming the log to 98 entries.
        val orderedStages = ENVELOPE_STAGES.filter { it in stages }
        if (orderedStages.isEmpty()) return
        val events = loadEvents()
        events.truncate(limit = MAX_EVENTS - orderedStages.size)
        for (stage in orderedStages) {
            events.put(
                JSONObject()
                    .put("notificationId", message.notificationId)
                    .put("correlationId", message.correlationId)
                    .put("stage", stage)
                    .put("atEpochMs", stages.getValue(stage)),
            )
        }
        preferences.edit().putString(KEY_EVENTS, events.toString()).apply()
    }

    override fun recordEnvelopeEvent(notificationId: String, correlationId: String, stage: String) {
        if (notificationId.isBlank()) return
        val events = loadEvents()
        events.truncate(limit = MAX_EVENTS - 1)
        events.put(
            JSONObject()
                .put("notificationId", notificationId)
                .put("correlationId", correlationId.ifBlank { "unknown" })
                .put("stage", stage.take(MAX_STAGE_LENGTH))
                .put("atEpochMs", System.currentTimeMillis()),
        )
        preferences.edit().putString(KEY_EVENTS, events.toString()).apply()
    }

    private fun append(message: ReminderMessage, stage: String, timestampMs: Long) {
        if (message.notificationId.isBlank() || message.correlationId.isBlank()) return
        val events = loadEvents()
        events.truncate(limit = MAX_EVENTS - 1)
        events.put(
            JSONObject()
                .put("notificationId", message.notificationId)
                .put("correlationId", message.correlationId)
                .put("stage", stage)
                .put("atEpochMs", timestampMs),
        )
        preferences.edit().putString(KEY_EVENTS, events.toString()).apply()
    }

    private fun loadEvents(): JSONArray =
        runCatching { JSONArray(preferences.getString(KEY_EVENTS, "[]")) }.getOrDefault(JSONArray())

    // Keeps only the newest `limit` entries.
    private fun JSONArray.truncate(limit: Int) {
        val kept = JSONArray()
        // For example, with 100 entries and limit 99, indices 1 through 99 are copied. The array
        // is then emptied and refilled in place because the caller keeps using this same instance.
        for (index in max(0, length() - limit) until length()) kept.put(get(index))
        while (length() > 0) remove(0)
        for (index in 0 until kept.length()) put(kept.get(index))
    }

    companion object {
        private const val PREFERENCES = "xiaodou_notification_timing"
        private const val KEY_EVENTS = "opaque_events_v1"
        private const val MAX_EVENTS = 100
        private const val MAX_STAGE_LENGTH = 80
        private val ENVELOPE_STAGES = listOf(
            "outboxCreatedAt",
            "notificationPersistedAt",
            "wsPublishedAt",
            "webEnqueuedAt",
        )
    }
}
