/*
 * Turns versioned JSON payloads from the native side into local reminder messages. parseUpsert
 * checks the contract tag and the occurrences array, then maps each entry through parseOccurrence.
 * parseOccurrence reads every field through optional and required, which accept several
 * alternative key spellings. Any exception along the way becomes one failure code.
 * parseOccurrenceIds checks the same contract and reports errors through a Result.
 */
package com.fenvirix.xiaodou.mobile.reminder

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

object NativeReminderContract {
    const val VERSION = "local-reminder/v1"
    private const val LOCAL_NAMESPACE = "local"
    private const val DEFAULT_RECIPIENT_SCOPE = "authenticated-device"
    private const val DEFAULT_REVISION = 1L
    /**
     * Used when an occurrence gives no timezone or timeZone.
     */
    private const val DEFAULT_ZONE = "Asia/Shanghai"
    /**
     * 24 hours in milliseconds, 86,400,000, added to the delivery time to get the display expiry.
     */
    private const val DISPLAY_WINDOW_MILLIS = 24L * 60L * 60L * 1000L

    data class Batch(val reminders: List<ReminderMessage>)

    sealed interface ParseResult {
        data class Success(val batch: Batch) : ParseResult
        data class Failure(val errorCode: String) : ParseResult
    }

    /**
     * A wrong contract and a missing array each get their own code. Malformed JSON, or any
     * occurrence that throws, turns the whole batch into INVALID_REMINDER_PAYLOAD, so a partial
     * batch is never returned.
     */
    fun parseUpsert(payloadJson: String): ParseResult = runCatching {
        val root = JSONObject(payloadJson)
        if (root.optString("contract") != VERSION) return ParseResult.Failure("INVALID_CONTRACT")
        val occurrences = root.optJSONArray("occurrences") ?: return ParseResult.Failure("OCCURRENCES_REQUIRED")
        val reminders = buildList {
            for (index in 0 until occurrences.length()) add(parseOccurrence(occurrences.getJSONObject(index)))
        }
        ParseResult.Success(Batch(reminders))
    }.getOrElse { ParseResult.Failure("INVALID_REMINDER_PAYLOAD") }

    /**
     * A missing occurrenceIds array yields an empty list. A wrong contract or any blank entry
     * fails the whole Result.
     */
    fun parseOccurrenceIds(payloadJson: String): Result<List<String>> = runCatching {
        val root = JSONObject(payloadJson)
        require(root.optString("contract") == VERSION)
        val array = root.optJSONArray("occurrenceIds") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) add(array.optString(index).trim().also { require(it.isNotBlank()) })
        }
    }

    fun parseOccurrence(value: JSONObject): ReminderMessage {
        val occurrenceId = required(value, "occurrence_id", "occurrenceId")
        // With no id key present, occurrence 42 gets the message id local:42.
        val nativeMessageId = optional(value, "native_message_id", "nativeMessageId", "id").ifBlank { "$LOCAL_NAMESPACE:$occurrenceId" }
        val deviceScope = optional(value, "owner_wid", "ownerWid", "device_scope", "deviceScope").ifBlank { DEFAULT_RECIPIENT_SCOPE }
        // revision takes precedence over version, and any value below 1 is raised to 1.
        val revision = value.optLong("revision", value.optLong("version", DEFAULT_REVISION)).coerceAtLeast(DEFAULT_REVISION)
        val title = required(value, "title")
        // Without scheduled_at, the date and start time are joined as dateTtime:00, so start_time
        // must be HH:mm or the parse below throws.
        val scheduledText = optional(value, "scheduled_at", "scheduledAt").ifBlank {
            val date = required(value, "event_date", "eventDate")
            val time = required(value, "start_time", "startTime")
            "${date}T$time:00"
        }
        // Negative reminder minutes clamp to 0, so a reminder is never pushed later than its
        // scheduled time.
        val offset = value.optLong("reminder_minutes", value.optLong("reminderMinutes", 0L)).coerceAtLeast(0L)
        val zoneId = optional(value, "timezone", "timeZone").ifBlank { DEFAULT_ZONE }
        // The local time is read in the given zone, then moved earlier by the offset. For example,
        // reminder_minutes 15 subtracts 900,000 ms. Unparsable text or an unknown zone id throws.
        val scheduledAt = LocalDateTime.parse(scheduledText, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .atZone(ZoneId.of(zoneId)).toInstant().toEpochMilli() - offset * 60_000L
        // Rejects delivery times at or before the epoch, which fails the occurrence and with it
        // the whole upsert.
        require(scheduledAt > 0L)
        return ReminderMessage(
            namespace = LOCAL_NAMESPACE,
            messageId = nativeMessageId,
            occurrenceId = occurrenceId,
            recipientUserId = deviceScope,
            revision = revision,
            source = sourceFor(optional(value, "source_type", "sourceType", "source")),
            type = "local_reminder",
            priority = ReminderPriority.NORMAL,
            sourceLabel = "日程提醒",
            title = title,
            summary = optional(value, "note", "original_instruction", "originalInstruction"),
            privacyLevel = "private",
            actions = listOf(ReminderAction.OPEN_DETAIL, ReminderAction.ACKNOWLEDGE),
            deliverAtEpochMs = scheduledAt,
            displayExpiresAtEpochMs = scheduledAt + DISPLAY_WINDOW_MILLIS,
        )
    }

    /**
     * Throws IllegalArgumentException when none of the keys holds a non-blank value.
     */
    private fun required(value: JSONObject, vararg names: String): String =
        optional(value, *names).also { require(it.isNotBlank()) }

    /**
     * Returns the first non-blank trimmed value, trying keys in the order given, or an empty
     * string if none has one.
     */
    private fun optional(value: JSONObject, vararg names: String): String =
        names.asSequence().map { value.optString(it).trim() }.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Matching ignores case. Empty or unknown sources fall back to SCHEDULE.
     */
    private fun sourceFor(raw: String): ReminderSource = when (raw.lowercase()) {
        "health", "medication" -> ReminderSource.HEALTH
        "todo", "task", "shopping" -> ReminderSource.TODO
        "redbean_circle", "circle" -> ReminderSource.CIRCLE
        else -> ReminderSource.SCHEDULE
    }
}
