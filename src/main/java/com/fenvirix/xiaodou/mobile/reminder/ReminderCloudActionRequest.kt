package com.fenvirix.xiaodou.mobile.reminder

data class ReminderCloudActionRequest(
    val messageId: String,
    val occurrenceId: String,
    val action: ReminderAction,
    val clientActionId: String,
    val idempotencyKey: String,
    val expectedRevision: Long,
)
