/*
 * Turns a cloud reminder envelope into a ReminderMessage, rejecting bad input and trimming text to
 * fixed lengths. Three lookup tables turn wire strings into enums. mapCloud first checks the
 * contract's major version and the identifiers, then builds the message under the "cloud"
 * namespace. Any failure comes back as a failed Result instead of being thrown.
 */
package com.fenvirix.xiaodou.mobile.reminder

/**
 * Only the text before the first dot is compared: "1.4" and "1" pass, while "2.0" or "10.1" fail.
 */
private const val SUPPORTED_MAJOR_VERSION = "1"
/**
 * Title, summary and source-label limits apply after trimming, so surrounding whitespace never
 * counts toward them.
 */
private const val MAX_TITLE_LENGTH = 60
private const val MAX_SUMMARY_LENGTH = 120
private const val MAX_SOURCE_LENGTH = 24

object ReminderMapper {
    /**
     * Lookups into this table and the priority table use getValue, so an unknown or differently
     * cased key throws, and runCatching turns that into a failure.
     */
    private val sourceMapping = mapOf(
        "schedule" to ReminderSource.SCHEDULE,
        "health" to ReminderSource.HEALTH,
        "todo" to ReminderSource.TODO,
        "circle" to ReminderSource.CIRCLE,
        "system" to ReminderSource.SYSTEM,
        "emergency" to ReminderSource.EMERGENCY
    )
    private val priorityMapping = mapOf(
        "normal" to ReminderPriority.NORMAL,
        "important" to ReminderPriority.IMPORTANT,
        "high_risk" to ReminderPriority.HIGH_RISK,
        "sos" to ReminderPriority.SOS
    )
    /**
     * Unlike source and priority, unknown action strings are dropped through mapNotNull, so
     * ["snooze", "x"] yields just [SNOOZE].
     */
    private val actionMapping = mapOf(
        "open_detail" to ReminderAction.OPEN_DETAIL,
        "acknowledge" to ReminderAction.ACKNOWLEDGE,
        "complete" to ReminderAction.COMPLETE,
        "medication_taken" to ReminderAction.MEDICATION_TAKEN,
        "snooze" to ReminderAction.SNOOZE,
        "add_to_local_schedule" to ReminderAction.ADD_TO_LOCAL_SCHEDULE,
        "sos_seen" to ReminderAction.SOS_SEEN,
        "sos_contacting" to ReminderAction.SOS_CONTACTING,
        "open_message_center" to ReminderAction.OPEN_MESSAGE_CENTER
    )

    /**
     * runCatching also catches the IllegalArgumentException thrown by each failing require.
     */
    fun mapCloud(envelope: CloudReminderEnvelope): Result<ReminderMessage> = runCatching {
        require(envelope.contractVersion.substringBefore('.') == SUPPORTED_MAJOR_VERSION) {
            "Unsupported reminder contract version"
        }
        require(envelope.messageId.isNotBlank()) { "Missing messageId" }
        require(envelope.occurrenceId.isNotBlank()) { "Missing occurrenceId" }
        require(envelope.recipientUserId.isNotBlank()) { "Missing recipientUserId" }
        // A revision of zero is accepted; only negative values fail.
        require(envelope.revision >= 0L) { "Invalid revision" }
        // Fields not set here, such as deliveryPolicy and notificationId, keep their constructor
        // defaults.
        ReminderMessage(
            namespace = "cloud",
            messageId = envelope.messageId,
            occurrenceId = envelope.occurrenceId,
            recipientUserId = envelope.recipientUserId,
            revision = envelope.revision,
            source = sourceMapping.getValue(envelope.sourceType),
            type = envelope.messageType,
            priority = priorityMapping.getValue(envelope.priority),
            sourceLabel = envelope.sourceLabel.trim().take(MAX_SOURCE_LENGTH),
            title = envelope.title.trim().take(MAX_TITLE_LENGTH),
            summary = envelope.summary.trim().take(MAX_SUMMARY_LENGTH),
            privacyLevel = envelope.privacyLevel,
            actions = envelope.allowedActions.mapNotNull(actionMapping::get),
            deliverAtEpochMs = envelope.deliverAtEpochMs,
            displayExpiresAtEpochMs = envelope.displayExpiresAtEpochMs
        )
    }
}
