/*
 * Builds, checks and serializes a four-field notification action envelope holding a notification
 * id, a correlation id, a target route and an action name. The two factories build it from a
 * reminder message or from a bare id, and parse rebuilds it from JSON. Each returns null or a
 * failed Result when the action is neither acknowledge nor complete, when an id fails its check,
 * or when NativeAuthState.isAllowedReturnTo rejects the route. toJson writes exactly the keys
 * parse demands, so an envelope from fromSummary survives a round trip through toJson and parse.
 */
package com.fenvirix.xiaodou.mobile.notification

import com.fenvirix.xiaodou.mobile.auth.NativeAuthState
import com.fenvirix.xiaodou.mobile.reminder.ReminderAction
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage
import org.json.JSONObject

/** 已排除正文、object key、Authorization 与 endpoint 的验证通知动作信封。 */
data class NativeNotificationActionEnvelope(
    val notificationId: String,
    val correlationId: String,
    val targetRoute: String,
    val action: String,
) {
    /**
     * These key names must stay equal to FIELDS, because parse rejects JSON whose key set differs
     * in any way.
     */
    fun toJson(): String = JSONObject()
        .put("notificationId", notificationId)
        .put("correlationId", correlationId)
        .put("targetRoute", targetRoute)
        .put("action", action)
        .toString()

    companion object {
        // parse compares the whole key set, so one missing key or one extra key makes it fail.
        private val FIELDS = setOf("notificationId", "correlationId", "targetRoute", "action")
        // These are the only names parse accepts, and they are the same strings both factories map
        // ACKNOWLEDGE and COMPLETE to.
        private val ALLOWED_ACTIONS = setOf("acknowledge", "complete")
        // Matches the whole string: 1 to 160 ASCII letters, digits, dots, underscores, colons or
        // hyphens.
        private val OPAQUE_ID = Regex("[A-Za-z0-9._:-]{1,160}")

        fun from(message: ReminderMessage, action: ReminderAction): NativeNotificationActionEnvelope? {
            // Any ReminderAction other than ACKNOWLEDGE or COMPLETE yields null instead of an
            // envelope.
            val name = when (action) {
                ReminderAction.ACKNOWLEDGE -> "acknowledge"
                ReminderAction.COMPLETE -> "complete"
                else -> return null
            }
            // Only blank ids are rejected here, and both ids are kept exactly as the message holds
            // them.
            if (message.notificationId.isBlank() || message.correlationId.isBlank()) return null
            if (!NativeAuthState.isAllowedReturnTo(message.targetRoute)) return null
            return NativeNotificationActionEnvelope(
                notificationId = message.notificationId,
                correlationId = message.correlationId,
                targetRoute = message.targetRoute,
                action = name,
            )
        }

        /** 只需不透明编号与动作；目标路由默认固定在通知事项列表。 */
        fun fromSummary(
            notificationId: String,
            action: ReminderAction,
            targetRoute: String = "#/messages",
        ): NativeNotificationActionEnvelope? {
            val name = when (action) {
                ReminderAction.ACKNOWLEDGE -> "acknowledge"
                ReminderAction.COMPLETE -> "complete"
                else -> return null
            }
            // The id is stored trimmed, so " a1 " becomes "a1", while an all-space id trims to
            // empty and yields null.
            val id = notificationId.trim()
            if (id.isEmpty() || !OPAQUE_ID.matches(id)) return null
            if (!NativeAuthState.isAllowedReturnTo(targetRoute)) return null
            // correlationId is left empty, which parse accepts.
            return NativeNotificationActionEnvelope(
                notificationId = id,
                correlationId = "",
                targetRoute = targetRoute,
                action = name,
            )
        }

        // require throws IllegalArgumentException, so malformed JSON, a wrong key set, a bad id, a
        // rejected route or an unknown action all end up as a failed Result.
        fun parse(raw: String): Result<NativeNotificationActionEnvelope> = runCatching {
            val root = JSONObject(raw)
            require(root.keys().asSequence().toSet() == FIELDS)
            // Unlike the other fields, correlationId may be missing or empty; if it has a value,
            // the trimmed value must be opaque.
            val correlationId = root.optString("correlationId").trim()
            require(correlationId.isEmpty() || OPAQUE_ID.matches(correlationId))
            val envelope = NativeNotificationActionEnvelope(
                notificationId = root.requiredOpaque("notificationId"),
                correlationId = correlationId,
                targetRoute = root.required("targetRoute"),
                action = root.required("action"),
            )
            // Route and action are checked on their trimmed values after construction.
            require(NativeAuthState.isAllowedReturnTo(envelope.targetRoute))
            require(envelope.action in ALLOWED_ACTIONS)
            envelope
        }

        // optString gives "" for a missing key, so an absent or blank field fails require, and a
        // passing field is returned trimmed.
        private fun JSONObject.required(name: String): String =
            optString(name).trim().also { require(it.isNotBlank()) }

        private fun JSONObject.requiredOpaque(name: String): String =
            required(name).also { require(OPAQUE_ID.matches(it)) }
    }
}
