package com.fenvirix.xiaodou.mobile.reminder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the stored state as JSON. Every field round-trips; an empty or unreadable text decodes to
 * the empty state.
 */
object ReminderStoreCodec {
    fun encode(state: ReminderStoredState): String = JSONObject()
        .put("pending", JSONArray(state.pending.map(::encodeMessage)))
        .put("handledKeys", JSONArray(state.handledKeys.toList()))
        .put("displayedKeys", JSONArray(state.displayedKeys.toList()))
        .put("latestRevisionByKey", JSONObject().apply {
            state.latestRevisionByKey.forEach { (key, revision) -> put(key, revision) }
        })
        .put("cursor", state.cursor)
        .toString()

    fun decode(text: String): ReminderStoredState {
        if (text.isBlank()) return ReminderStoredState()
        return runCatching {
            val root = JSONObject(text)
            val pending = root.getJSONArray("pending")
            val revisions = root.getJSONObject("latestRevisionByKey")
            ReminderStoredState(
                pending = (0 until pending.length()).map { decodeMessage(pending.getJSONObject(it)) },
                handledKeys = strings(root.getJSONArray("handledKeys")).toSet(),
                displayedKeys = strings(root.getJSONArray("displayedKeys")).toSet(),
                latestRevisionByKey = revisions.keys().asSequence().associateWith { revisions.getLong(it) },
                cursor = root.getString("cursor"),
            )
        }.getOrElse { ReminderStoredState() }
    }

    private fun encodeMessage(message: ReminderMessage): JSONObject = JSONObject()
        .put("namespace", message.namespace)
        .put("messageId", message.messageId)
        .put("occurrenceId", message.occurrenceId)
        .put("recipientUserId", message.recipientUserId)
        .put("revision", message.revision)
        .put("source", message.source.name)
        .put("type", message.type)
        .put("priority", message.priority.name)
        .put("sourceLabel", message.sourceLabel)
        .put("title", message.title)
        .put("summary", message.summary)
        .put("privacyLevel", message.privacyLevel)
        .put("actions", JSONArray(message.actions.map { it.name }))
        .put("deliverAtEpochMs", message.deliverAtEpochMs)
        .put("displayExpiresAtEpochMs", message.displayExpiresAtEpochMs)
        .put("deliveryPolicy", message.deliveryPolicy.name)
        .put("notificationId", message.notificationId)
        .put("correlationId", message.correlationId)
        .put("targetRoute", message.targetRoute)
        .put("senderLabel", message.senderLabel)
        .put("senderAvatarUrl", message.senderAvatarUrl)
        .put("circleLabel", message.circleLabel)

    private fun decodeMessage(value: JSONObject): ReminderMessage = ReminderMessage(
        namespace = value.getString("namespace"),
        messageId = value.getString("messageId"),
        occurrenceId = value.getString("occurrenceId"),
        recipientUserId = value.getString("recipientUserId"),
        revision = value.getLong("revision"),
        source = ReminderSource.valueOf(value.getString("source")),
        type = value.getString("type"),
        priority = ReminderPriority.valueOf(value.getString("priority")),
        sourceLabel = value.getString("sourceLabel"),
        title = value.getString("title"),
        summary = value.getString("summary"),
        privacyLevel = value.getString("privacyLevel"),
        actions = strings(value.getJSONArray("actions")).map(ReminderAction::valueOf),
        deliverAtEpochMs = value.getLong("deliverAtEpochMs"),
        displayExpiresAtEpochMs = value.getLong("displayExpiresAtEpochMs"),
        deliveryPolicy = ReminderDeliveryPolicy.valueOf(value.getString("deliveryPolicy")),
        notificationId = value.getString("notificationId"),
        correlationId = value.getString("correlationId"),
        targetRoute = value.getString("targetRoute"),
        senderLabel = value.getString("senderLabel"),
        senderAvatarUrl = value.getString("senderAvatarUrl"),
        circleLabel = value.getString("circleLabel"),
    )

    private fun strings(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
}
