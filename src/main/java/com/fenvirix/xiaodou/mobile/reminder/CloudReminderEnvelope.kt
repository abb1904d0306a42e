/*
 * Holds one cloud reminder as immutable fields, including a revision number and epoch-millisecond
 * delivery and display-expiry times, with no validation of any value.
 */
package com.fenvirix.xiaodou.mobile.reminder

data class CloudReminderEnvelope(
    val contractVersion: String,
    val messageId: String,
    val occurrenceId: String,
    val recipientUserId: String,
    val revision: Long,
    val sourceType: String,
    val messageType: String,
    val priority: String,
    val sourceLabel: String,
    val title: String,
    val summary: String,
    val privacyLevel: String,
    val allowedActions: List<String>,
    val deliverAtEpochMs: Long,
    val displayExpiresAtEpochMs: Long,
)
