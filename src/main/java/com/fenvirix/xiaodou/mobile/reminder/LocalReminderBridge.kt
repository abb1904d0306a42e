/*
 * Exposes a JSON-string API over a LocalReminderRepository for scheduling, cancelling,
 * rescheduling, listing and acknowledging reminders. Each method that changes reminders loads the
 * stored state, builds a new copy of it, saves that copy and issues cancel or schedule calls for
 * the affected reminders. Each method returns a JSON string whose "ok" flag is followed by either
 * data or an errorCode. The contract-based methods parse payloads through NativeReminderContract
 * and echo its VERSION; reschedule and reconcile rewrap their payload and delegate to upsert. The
 * message-id methods only touch reminders in the "local" namespace and use handledKeys and
 * displayedKeys to tell repeated calls apart from unknown ids.
 */
package com.fenvirix.xiaodou.mobile.reminder

import org.json.JSONArray
import org.json.JSONObject

/**
 * The clock and the receipt can be injected; the default receipt returns false, so every delivery
 * report ends as "delivery_pending".
 */
class LocalReminderBridge(
    private val repository: LocalReminderRepository,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val deliveryReceipt: LocalReminderDeliveryReceipt = LocalReminderDeliveryReceipt { _, _ -> false }
) {
    // Applies the batch in order against a running state, so later entries with the same dedupKey
    // see earlier ones: revisions 3 then 2 for one key give "scheduled" then "unchanged". Cancel
    // and schedule happen per reminder, but the state is saved only once, after the loop.
    fun upsertLocalReminderOccurrences(payloadJson: String): String {
        return when (val result = NativeReminderContract.parseUpsert(payloadJson)) {
            is NativeReminderContract.ParseResult.Failure -> contractError(result.errorCode)
            is NativeReminderContract.ParseResult.Success -> {
                // `next` carries the changes forward from one reminder to the next within the
                // batch.
                var next = repository.load()
                val accepted = JSONArray()
                result.batch.reminders.forEach { reminder ->
                    val currentPending = next.pending.find { it.dedupKey == reminder.dedupKey }
                    // A key with no recorded revision is always treated as new and gets scheduled.
                    val currentRevision = next.latestRevisionByKey[reminder.dedupKey]
                    // Revisions not newer than the stored one are left untouched.
                    if (currentRevision != null && reminder.revision <= currentRevision) {
                        accepted.put(JSONObject().put("occurrenceId", reminder.occurrenceId).put("status", "unchanged"))
                        return@forEach
                    }
                    // The old pending entry is cancelled before its replacement is scheduled, so
                    // the repository never holds two schedules for one key.
                    if (currentPending != null) {
                        repository.cancel(currentPending)
                    }
                    // Filtering by dedupKey keeps at most one pending entry per key. Dropping the
                    // key from displayedKeys lets the new revision be reported as delivered again.
                    next = next.copy(
                        pending = next.pending.filterNot { it.dedupKey == reminder.dedupKey } + reminder,
                        displayedKeys = next.displayedKeys - reminder.dedupKey,
                        latestRevisionByKey = next.latestRevisionByKey + (reminder.dedupKey to reminder.revision)
                    )
                    repository.schedule(reminder)
                    accepted.put(JSONObject().put("occurrenceId", reminder.occurrenceId).put("status", "scheduled"))
                }
                // A parse failure returns before load, so a bad payload never changes the stored
                // state.
                repository.save(next)
                JSONObject()
                    .put("ok", true)
                    .put("contract", NativeReminderContract.VERSION)
                    .put("data", JSONObject().put("accepted", accepted))
                    .toString()
            }
        }
    }

    // Cancels pending local-namespace reminders whose occurrenceId is listed. Ids that match
    // nothing are ignored without error, and only the matched ids come back in
    // cancelledOccurrenceIds.
    fun cancelLocalReminderOccurrences(payloadJson: String): String {
        val occurrenceIds = NativeReminderContract.parseOccurrenceIds(payloadJson)
            .getOrElse { return contractError("INVALID_REMINDER_PAYLOAD") }
        val state = repository.load()
        val cancelled = state.pending.filter {
            it.namespace == LOCAL_NAMESPACE && it.occurrenceId in occurrenceIds
        }
        cancelled.forEach(repository::cancel)
        // Adding the cancelled keys to handledKeys lets later message-id calls answer
        // alreadyHandled instead of REMINDER_NOT_FOUND.
        repository.save(
            state.copy(
                pending = state.pending.filterNot { it in cancelled },
                handledKeys = state.handledKeys + cancelled.map { it.dedupKey },
                displayedKeys = state.displayedKeys - cancelled.map { it.dedupKey }.toSet()
            )
        )
        return JSONObject()
            .put("ok", true)
            .put("contract", NativeReminderContract.VERSION)
            .put("data", JSONObject().put("cancelledOccurrenceIds", JSONArray(cancelled.map { it.occurrenceId })))
            .toString()
    }

    // Wraps the single "occurrence" as a one-element upsert batch, so the revision rule decides
    // whether it is scheduled or left "unchanged".
    fun rescheduleLocalReminderOccurrence(payloadJson: String): String {
        return try {
            val payload = JSONObject(payloadJson)
            // optString yields an empty string for a missing "contract", which fails this check.
            if (payload.optString("contract") != NativeReminderContract.VERSION)
                return contractError("INVALID_CONTRACT")
            val occurrence = payload.optJSONObject("occurrence") ?: return contractError("OCCURRENCE_REQUIRED")
            upsertLocalReminderOccurrences(
                JSONObject()
                    .put("contract", NativeReminderContract.VERSION)
                    .put("occurrences", JSONArray().put(occurrence))
                    .toString()
            )
        } catch (e: Throwable) {
            // Any exception, including malformed JSON or a failure inside the delegated upsert,
            // becomes INVALID_REMINDER_PAYLOAD.
            contractError("INVALID_REMINDER_PAYLOAD")
        }
    }

    // Sends the snapshot's occurrences through upsert, with a missing snapshot or array treated as
    // empty. Stored reminders that are absent from the snapshot are not cancelled here.
    fun reconcileLocalReminders(payloadJson: String): String {
        return try {
            val payload = JSONObject(payloadJson)
            if (payload.optString("contract") != NativeReminderContract.VERSION)
                return contractError("INVALID_CONTRACT")
            val snapshot = payload.optJSONObject("snapshot") ?: JSONObject()
            val occurrences = snapshot.optJSONArray("occurrences") ?: JSONArray()
            upsertLocalReminderOccurrences(
                JSONObject()
                    .put("contract", NativeReminderContract.VERSION)
                    .put("occurrences", occurrences)
                    .toString()
            )
        } catch (e: Throwable) {
            contractError("INVALID_REMINDER_PAYLOAD")
        }
    }

    fun createLocalReminder(delayMillis: Long, title: String, summary: String): String {
        // A null from the factory is reported as INVALID_REMINDER. The state is saved before
        // scheduling.
        val reminder = LocalReminderFactory.create(delayMillis, title, summary, nowMillis()) ?: return error("INVALID_REMINDER")
        val state = repository.load()
        repository.save(state.copy(pending = state.pending + reminder))
        repository.schedule(reminder)
        return JSONObject()
            .put("ok", true)
            .put("messageId", reminder.messageId)
            .put("deliverAtEpochMs", reminder.deliverAtEpochMs)
            .toString()
    }

    // Lists only local-namespace pending reminders, earliest delivery first. A reminder shows as
    // "delivered" once reportLocalReminderDelivered has put its dedupKey in displayedKeys.
    fun listLocalReminders(): String {
        val state = repository.load()
        val reminders = state.pending
            .asSequence()
            .filter { it.namespace == LOCAL_NAMESPACE }
            .sortedBy { it.deliverAtEpochMs }
            .map { reminder -> reminder.toJson(if (reminder.dedupKey in state.displayedKeys) STATUS_DELIVERED else STATUS_PENDING) }
            .toList()
        return JSONObject().put("ok", true).put("reminders", JSONArray(reminders)).toString()
    }

    fun cancelLocalReminder(messageId: String): String {
        // Ids are trimmed, so " abc " and "abc" refer to the same reminder.
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isBlank()) return error("INVALID_MESSAGE_ID")
        val state = repository.load()
        val reminder = state.pending.firstOrNull { it.namespace == LOCAL_NAMESPACE && it.messageId == normalizedMessageId }
        if (reminder == null) {
            // With no pending entry, a message found by hasHandledMessage still succeeds, so
            // repeating a cancel is not an error.
            return if (state.hasHandledMessage(normalizedMessageId)) {
                JSONObject()
                    .put("ok", true)
                    .put("messageId", normalizedMessageId)
                    .put("alreadyHandled", true)
                    .toString()
            } else {
                error("REMINDER_NOT_FOUND", normalizedMessageId)
            }
        }
        // Storing the cancelled revision makes a later upsert of the same or an older revision for
        // this key return "unchanged" instead of scheduling it again.
        repository.cancel(reminder)
        repository.save(
            state.copy(
                pending = state.pending.filterNot { it.dedupKey == reminder.dedupKey },
                handledKeys = state.handledKeys + reminder.dedupKey,
                displayedKeys = state.displayedKeys - reminder.dedupKey,
                latestRevisionByKey = state.latestRevisionByKey + (reminder.dedupKey to reminder.revision)
            )
        )
        return JSONObject()
            .put("ok", true)
            .put("messageId", normalizedMessageId)
            .put("alreadyHandled", false)
            .toString()
    }

    // The new time must be strictly after nowMillis(). Example: expiry 1_000_000 and new delivery
    // 2_000_000 give a new expiry of max(1_000_000, 2_000_000 + 300_000) = 2_300_000.
    fun rescheduleLocalReminder(messageId: String, deliverAtEpochMs: Long): String {
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isBlank()) return error("INVALID_MESSAGE_ID")
        if (deliverAtEpochMs <= nowMillis()) return error("INVALID_DELIVERY_TIME", normalizedMessageId)
        val state = repository.load()
        // A handled message gives REMINDER_ALREADY_HANDLED, so callers can tell it apart from an
        // unknown id.
        val existing = state.pending.firstOrNull { it.namespace == LOCAL_NAMESPACE && it.messageId == normalizedMessageId }
            ?: return error(
                if (state.hasHandledMessage(normalizedMessageId)) "REMINDER_ALREADY_HANDLED" else "REMINDER_NOT_FOUND",
                normalizedMessageId
            )
        // Keep the reminder visible for at least the display window after the new delivery time.
        val updated = existing.copy(
            deliverAtEpochMs = deliverAtEpochMs,
            displayExpiresAtEpochMs = maxOf(
                existing.displayExpiresAtEpochMs,
                deliverAtEpochMs + DISPLAY_WINDOW_MILLIS
            )
        )
        // The old schedule is cancelled before the state is saved, and the updated reminder is
        // scheduled after the save. Clearing displayedKeys marks the moved reminder as pending
        // again.
        repository.cancel(existing)
        repository.save(
            state.copy(
                pending = state.pending.map { if (it.dedupKey == existing.dedupKey) updated else it },
                displayedKeys = state.displayedKeys - existing.dedupKey
            )
        )
        repository.schedule(updated)
        return JSONObject()
            .put("ok", true)
            .put("messageId", normalizedMessageId)
            .put("deliverAtEpochMs", deliverAtEpochMs)
            .toString()
    }

    // Records the display before calling the receipt. A repeat report returns alreadyReported with
    // "delivery_pending" whatever the first receipt returned.
    fun reportLocalReminderDelivered(messageId: String, deliveredAtEpochMs: Long): String {
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isBlank()) return error("INVALID_MESSAGE_ID")
        // Zero and negative times are rejected; no upper bound or comparison with nowMillis is
        // applied.
        if (deliveredAtEpochMs <= 0L) return error("INVALID_DELIVERY_TIME", normalizedMessageId)
        val state = repository.load()
        val reminder = state.pending.firstOrNull {
            it.namespace == LOCAL_NAMESPACE && it.messageId == normalizedMessageId
        }
        if (reminder == null) {
            return if (state.hasHandledMessage(normalizedMessageId)) {
                JSONObject()
                    .put("ok", true)
                    .put("messageId", normalizedMessageId)
                    .put("alreadyHandled", true)
                    .toString()
            } else {
                error("REMINDER_NOT_FOUND", normalizedMessageId)
            }
        }
        // The dedupKey in displayedKeys is the only marker of an earlier report; whether the
        // receipt succeeded is not stored.
        if (reminder.dedupKey in state.displayedKeys) {
            return JSONObject()
                .put("ok", true)
                .put("messageId", normalizedMessageId)
                .put("alreadyReported", true)
                .put("deliveryStatus", "delivery_pending")
                .toString()
        }
        // Saving first means a receipt that throws or returns false still counts as displayed, so
        // later calls take the alreadyReported branch.
        repository.save(state.copy(displayedKeys = state.displayedKeys + reminder.dedupKey))
        // A failing receipt leaves the delivery pending instead of failing the call.
        val reported = runCatching {
            deliveryReceipt.report(reminder, deliveredAtEpochMs)
        }.getOrDefault(false)
        return JSONObject()
            .put("ok", true)
            .put("messageId", normalizedMessageId)
            .put("alreadyReported", false)
            .put("deliveryStatus", if (reported) "reported" else "delivery_pending")
            .toString()
    }

    // messageId is included only when given; unlike contractError, no contract version is added.
    private fun error(errorCode: String, messageId: String? = null): String =
        JSONObject().put("ok", false).put("errorCode", errorCode).apply {
            if (messageId != null) put("messageId", messageId)
        }.toString()

    private fun contractError(errorCode: String): String =
        JSONObject()
            .put("ok", false)
            .put("contract", NativeReminderContract.VERSION)
            .put("errorCode", errorCode)
            .toString()

    // Enum names are lowercased, so source and priority appear as lowercase strings.
    private fun ReminderMessage.toJson(status: String): JSONObject =
        JSONObject()
            .put("messageId", messageId)
            .put("occurrenceId", occurrenceId)
            .put("type", type)
            .put("title", title)
            .put("summary", summary)
            .put("source", source.name.lowercase())
            .put("priority", priority.name.lowercase())
            .put("deliverAtEpochMs", deliverAtEpochMs)
            .put("displayExpiresAtEpochMs", displayExpiresAtEpochMs)
            .put("status", status)

    // Handled keys start with the message id followed by ':'.
    private fun ReminderStoredState.hasHandledMessage(messageId: String): Boolean =
        handledKeys.any { key ->
            key.substringBefore(':') == messageId || key.startsWith("$messageId:")
        }

    companion object {
        /**
         * Message-id lookups, occurrence cancels and listing only see reminders in this namespace;
         * upsert and its delegates do not filter by it.
         */
        private const val LOCAL_NAMESPACE = "local"
        private const val STATUS_PENDING = "pending"
        private const val STATUS_DELIVERED = "delivered"
        /**
         * 300_000 ms is five minutes, the least time a rescheduled reminder stays displayable
         * after delivery.
         */
        private const val DISPLAY_WINDOW_MILLIS = 300_000L
    }
}
