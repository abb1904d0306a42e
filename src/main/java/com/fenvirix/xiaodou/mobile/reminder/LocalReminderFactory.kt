/*
 * Builds a one-off on-device reminder from a delay and a title, returning null for out-of-range
 * input instead of throwing; the message is sourced as a schedule and offers snooze and
 * acknowledge.
 */
package com.fenvirix.xiaodou.mobile.reminder

import java.util.UUID

object LocalReminderFactory {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private const val MAX_DELAY_MILLIS = 7L * 24L * 60L * 60L * 1000L

    fun create(delayMillis: Long, title: String, summary: String, nowMillis: Long = System.currentTimeMillis()): ReminderMessage? {
        val cleanTitle = title.trim()
        // The delay must be in 1..604,800,000 ms, and the trimmed title must be non-blank and at
        // most 100 characters.
        if (delayMillis <= 0 || delayMillis > MAX_DELAY_MILLIS || cleanTitle.isBlank() || cleanTitle.length > 100) return null
        // The display window ends five minutes after this time, so a due time of 1,000,000 expires
        // at 1,300,000.
        val dueAt = nowMillis + delayMillis
        return ReminderMessage(
            namespace = "local",
            messageId = "local:${UUID.randomUUID()}",
            occurrenceId = "single",
            recipientUserId = "current-device",
            revision = 1L,
            source = ReminderSource.SCHEDULE,
            type = "focus_timer",
            priority = ReminderPriority.NORMAL,
            sourceLabel = "定时提醒",
            title = cleanTitle,
            summary = summary.trim().take(160),
            privacyLevel = "private",
            actions = listOf(ReminderAction.SNOOZE, ReminderAction.ACKNOWLEDGE),
            deliverAtEpochMs = dueAt,
            displayExpiresAtEpochMs = dueAt + 5 * 60_000,
        )
    }
}
