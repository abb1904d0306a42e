package com.fenvirix.xiaodou.mobile.reminder

/**
 * What the reminder store keeps: the pending reminders, the keys handled or already displayed,
 * the highest revision seen per key and the sync cursor. The defaults are the empty state.
 */
data class ReminderStoredState(
    val pending: List<ReminderMessage> = emptyList(),
    val handledKeys: Set<String> = emptySet(),
    val displayedKeys: Set<String> = emptySet(),
    val latestRevisionByKey: Map<String, Long> = emptyMap(),
    val cursor: String = "",
)
