/*
 * Parses a JSON sync event into an Event, checking it in one pass and wrapping any error in a
 * Result. The payload must carry the current contract version and the required text fields. The
 * owner WID and device scope must match fixed patterns, and origin, role and action must be known
 * values. Revision must be positive and updatedAt must be an ISO-8601 instant. An Event then
 * derives its dedupe and storage keys and maps its role and action to an event type and a status.
 */
package com.fenvirix.xiaodou.mobile.assistant

import java.time.Instant
import org.json.JSONObject

object AssistantSyncContract {
    /**
     * parse rejects any payload whose contractVersion is absent or differs from this exact string.
     */
    const val VERSION = "assistant-sync/v1"

    data class Event(
        val eventId: String,
        val ownerWid: String,
        val deviceScope: String,
        val conversationId: String,
        val messageId: String,
        val recordId: String?,
        val origin: String,
        val role: String,
        val content: String,
        val action: String,
        val revision: Int,
        val updatedAt: String
    ) {
        /**
         * Including owner and device scope means the same eventId from two scopes yields distinct
         * keys, for example "WID-a:scope-abc123:e1"; storageEventId is the same triple with a
         * "sync:" prefix.
         */
        val idempotencyKey: String get() = "$ownerWid:$deviceScope:$eventId"
        val storageEventId: String get() = "sync:$ownerWid:$deviceScope:$eventId"
        /**
         * parse accepts only user, assistant and tool, so the else branch covers "tool".
         */
        val eventType: String get() = when (role) {
            "user" -> "user_message"
            "assistant" -> "assistant_message"
            else -> "tool_message"
        }
        /**
         * Both "created" and "completed" map to "completed".
         */
        val status: String get() = when (action) {
            "failed" -> "failed"
            else -> "completed"
        }
    }

    /**
     * runCatching turns any thrown error, whether bad JSON, a failed require or an unparsable
     * instant, into a failure; the first failing check in argument order decides the message.
     */
    fun parse(raw: String): Result<Event> = runCatching {
        val json = JSONObject(raw)
        require(json.optString("contractVersion") == VERSION) { "unsupported assistant sync contract" }
        Event(
            eventId = json.required("eventId"),
            ownerWid = json.required("ownerWid").also {
                require(WID_PATTERN.matches(it)) { "owner WID invalid" }
            },
            deviceScope = json.required("deviceScope").also {
                require(SCOPE_PATTERN.matches(it)) { "device scope invalid" }
            },
            conversationId = json.required("conversationId"),
            messageId = json.required("messageId"),
            recordId = json.optString("recordId").trim().takeIf(String::isNotBlank),
            origin = json.required("origin").also { require(it in ORIGINS) { "origin invalid" } },
            role = json.required("role").also { require(it in ROLES) { "role invalid" } },
            content = json.required("content"),
            action = json.required("action").also { require(it in ACTIONS) { "action invalid" } },
            revision = json.optInt("revision", 0).also { require(it > 0) { "revision invalid" } },
            updatedAt = json.required("updatedAt").also { Instant.parse(it) }
        )
    }

    private fun JSONObject.required(name: String): String {
        // Values are trimmed, and an absent or blank field throws "<name> required".
        return optString(name).trim().takeIf(String::isNotBlank) ?: throw IllegalArgumentException("$name required")
    }

    /**
     * matches() tests the whole string, so "scope-abc12" fails: it has only 5 characters after the
     * prefix, and 6 to 80 are needed.
     */
    private val WID_PATTERN = Regex("WID-[A-Za-z0-9_-]{1,96}")
    private val SCOPE_PATTERN = Regex("scope-[a-z0-9-]{6,80}")
    private val ORIGINS = setOf("workbench", "floating-overlay")
    private val ROLES = setOf("user", "assistant", "tool")
    private val ACTIONS = setOf("created", "completed", "failed")
}
