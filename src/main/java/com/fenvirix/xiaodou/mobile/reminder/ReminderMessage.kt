/*
 * Holds one reminder as an immutable value, with optional delivery and sender fields that default
 * to ADAPTIVE and empty strings. The dedupKey property derives an identity from the message and
 * occurrence ids.
 */
package com.fenvirix.xiaodou.mobile.reminder

data class ReminderMessage(
    val namespace: String,
    val messageId: String,
    val occurrenceId: String,
    val recipientUserId: String,
    val revision: Long,
    val source: ReminderSource,
    val type: String,
    val priority: ReminderPriority,
    val sourceLabel: String,
    val title: String,
    val summary: String,
    val privacyLevel: String,
    val actions: List<ReminderAction>,
    val deliverAtEpochMs: Long,
    val displayExpiresAtEpochMs: Long,
    val deliveryPolicy: ReminderDeliveryPolicy = ReminderDeliveryPolicy.ADAPTIVE,
    val notificationId: String = "",
    val correlationId: String = "",
    val targetRoute: String = "",
    val senderLabel: String = "",
    val senderAvatarUrl: String = "",
    val circleLabel: String = ""
) {
    /**
     * Computed on every read. For "notification-v2" the recipient is left out: ids m1, o2 and
     * recipient u3 give "m1:o2", while any other namespace, "cloud" included, gives "m1:o2:u3".
     */
    val dedupKey: String
        get() = if (namespace == "notification-v2") {
            "$messageId:$occurrenceId"
        } else {
            "$messageId:$occurrenceId:$recipientUserId"
        }
}
