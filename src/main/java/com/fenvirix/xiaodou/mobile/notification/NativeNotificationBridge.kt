/*
 * Turns notification payloads that arrive as JSON text into local reminders and applies later
 * state changes to them, answering every call with a small JSON result string. Enqueue calls first
 * unwrap wrapper objects, then take one of two paths. The v1 path checks the contract, maps the
 * payload and upserts it. The v2 path projects a gateway frame onto the native envelope, validates
 * it strictly (with an action-free retry for emergency alerts), maps it to a ReminderMessage and
 * upserts it. All reminder state lives in the repository: each write loads the whole state,
 * cancels superseded pending reminders and saves a copied state, gated by the latest revision
 * stored per dedup key. Stage events go to the timing recorder, and a reminder that is already due
 * triggers the deliverDue callback.
 */
package com.fenvirix.xiaodou.mobile.notification

import android.util.Log
import com.fenvirix.xiaodou.mobile.auth.NativeAuthState
import com.fenvirix.xiaodou.mobile.reminder.LocalReminderRepository
import com.fenvirix.xiaodou.mobile.reminder.ReminderAction
import com.fenvirix.xiaodou.mobile.reminder.ReminderDeliveryPolicy
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage
import com.fenvirix.xiaodou.mobile.reminder.ReminderPriority
import com.fenvirix.xiaodou.mobile.reminder.ReminderSource
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.util.Locale

/**
 * nowMillis is the clock used for delivery times, expiry and arrival stamps; timingRecorder
 * receives stage events and defaults to a no-op; deliverDue is invoked after an upsert whose
 * reminder is already due. Each public method takes JSON text and returns JSON text carrying
 * either ok true with data or ok false with an error code.
 */
class NativeNotificationBridge(
    private val repository: LocalReminderRepository,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val timingRecorder: NativeNotificationTimingRecorder = NativeNotificationTimingRecorder.NoOp,
    private val deliverDue: () -> Unit = {},
) {
    // Routing is decided by the unwrapped payload. When it or its nested notification object has a
    // version of 2, the v2 path runs and any declared contract must be the v2 one. Otherwise the
    // payload must declare the v1 contract and carry a nested notification object, since
    // getJSONObject throws without it. Exceptions from parsing, validation and enqueueV2 all land
    // in getOrElse.
    fun enqueueNotification(payloadJson: String): String = runCatching {
        val payload = unwrapEnvelope(JSONObject(payloadJson))
        val notification = payload.optJSONObject("notification") ?: payload
        if (notification.optInt("version", -1) == V2_VERSION) {
            require(!payload.has("contract") || payload.optString("contract") == V2_CONTRACT)
            enqueueV2(notification)
        } else {
            require(payload.optString("contract") == V1_CONTRACT)
            upsert(toV1Reminder(payload.getJSONObject("notification")), V1_CONTRACT)
        }
    }.getOrElse { error ->
        logPayloadRejection(payloadJson, error)
        // Any parse or validation failure returns
        // {"ok":false,"error":"INVALID_NOTIFICATION_PAYLOAD"} after it is logged.
        errorJson("INVALID_NOTIFICATION_PAYLOAD")
    }

    // Forces the v2 path without checking the version. A notification whose version is not 2
    // passes projectGatewayEnvelope unchanged and then fails validation in acceptEnvelope, so it
    // still ends as the error JSON.
    fun enqueueNotificationV2(payloadJson: String): String = runCatching {
        val payload = unwrapEnvelope(JSONObject(payloadJson))
        val notification = payload.optJSONObject("notification") ?: payload
        // A payload declaring a contract other than v2 is rejected.
        require(!payload.has("contract") || payload.optString("contract") == V2_CONTRACT)
        enqueueV2(notification)
    }.getOrElse { error ->
        logPayloadRejection(payloadJson, error)
        errorJson("INVALID_NOTIFICATION_PAYLOAD")
    }

    // Re-parses the raw text independently of the failed attempt and logs only key names plus the
    // eventType, subject kind and summary priority values, never titles, bodies or id values.
    // missingRequired compares the unwrapped payload's own top-level keys with the native required
    // set, so for a payload nested under notification it lists fields that the inner object may
    // carry. If the text is not JSON at all, the shape becomes shape-unreadable with the exception
    // class name.
    private fun logPayloadRejection(payloadJson: String, error: Throwable) {
        val shape = runCatching {
            val payload = unwrapEnvelope(JSONObject(payloadJson))
            val notification = payload.optJSONObject("notification") ?: payload
            val summary = notification.optJSONObject("summary")
            val subject = notification.optJSONObject("subject")
            val receipt = notification.optJSONObject("receipt")
            listOf(
                "top=${fieldNames(payload).sorted().joinToString(",")}",
                "missingRequired=${(V2_NATIVE_REQUIRED_FIELDS - fieldNames(payload)).sorted().joinToString(",")}",
                "eventType=${notification.optString("eventType")}",
                "kind=${subject?.optString("kind").orEmpty()}",
                "subject=${fieldNames(subject ?: JSONObject()).sorted().joinToString(",")}",
                "summary=${fieldNames(summary ?: JSONObject()).sorted().joinToString(",")}",
                "priority=${summary?.optString("priority").orEmpty()}",
                "receipt=${fieldNames(receipt ?: JSONObject()).sorted().joinToString(",")}",
            ).joinToString(" ")
        }.getOrElse { "shape-unreadable:${it::class.simpleName}" }
        Log.w(LOG_TAG, "notification payload rejected: ${rejectionReason(error)} | $shape")
    }

    // Reads notificationId and correlationId leniently before validation, so even a rejected
    // envelope gets v2Received and v2Rejected events, possibly with blank ids. A related update is
    // acknowledged without storing anything. Otherwise the accepted envelope (possibly the
    // degraded emergency copy) becomes a reminder, its server timeline is recorded, and upsert
    // stamps native arrival. Failures are recorded and rethrown so the public caller's getOrElse
    // turns them into the error JSON.
    private fun enqueueV2(payload: JSONObject): String {
        val envelope = projectGatewayEnvelope(payload)
        val notificationId = optionalText(envelope, "notificationId")
        val correlationId = optionalText(envelope, "correlationId")
        timingRecorder.recordEnvelopeEvent(notificationId, correlationId, "v2Received")
        return runCatching {
            val notification = acceptEnvelope(envelope)
            val relatedId = relatedNotificationId(notification)
            // A non-blank relatedNotificationId, at top level or in the subject, marks a follow-up
            // to an earlier notification; the answer reports related_update and the repository is
            // not touched.
            if (relatedId.isNotBlank()) {
                JSONObject()
                    .put("ok", true)
                    .put("contract", V2_CONTRACT)
                    .put(
                        "data",
                        JSONObject()
                            .put("notificationId", notificationId)
                            .put("status", RELATED_UPDATE_STATUS)
                            .put("relatedNotificationId", relatedId),
                    )
                    .toString()
            } else {
                val message = toV2Reminder(notification)
                timingRecorder.recordEnvelopeTiming(message, envelopeTimeline(notification))
                upsert(message, V2_CONTRACT, recordNativeReceived = true)
            }
        }.getOrElse { error ->
            timingRecorder.recordEnvelopeEvent(notificationId, correlationId, "v2Rejected:${rejectionReason(error)}")
            throw error
        }
    }

    // The top-level value wins; the subject is consulted only when that value is blank, and an
    // absent subject yields an empty string.
    private fun relatedNotificationId(payload: JSONObject): String =
        optionalText(payload, "relatedNotificationId").ifBlank {
            payload.optJSONObject("subject")?.let { optionalText(it, "relatedNotificationId") } ?: ""
        }

    // Short rejection reason for logs: the exception message plus the first
    // stack frame inside this class, or the exception type when there is none.
    private fun rejectionReason(error: Throwable): String {
        // ifBlank maps a whitespace-only message to empty so the filter below drops it. Example: a
        // bare require failure inside validateV2NativeEnvelope yields Kotlin's default message
        // joined to the frame, as "Failed requirement.@validateV2NativeEnvelope:<line>". An
        // exception with no message and no frame from this class yields just its simple class
        // name.
        val message = error.message.orEmpty().ifBlank { "" }
        val origin = error.stackTrace
            .firstOrNull { it.className.endsWith("NativeNotificationBridge") }
            ?.let { "${it.methodName}:${it.lineNumber}" }
            ?: error::class.simpleName.orEmpty()
        return listOf(message, origin).filter { it.isNotEmpty() }.joinToString("@")
    }

    // The server-stamped stage times carried by the envelope, keyed by stage.
    private fun envelopeTimeline(payload: JSONObject): Map<String, Long> = buildMap {
        // Example: with wsPublishedAt set to JSON null and no webEnqueuedAt, the map holds only
        // outboxCreatedAt and notificationPersistedAt, in epoch milliseconds.
        SERVER_TIMELINE_STAGES.forEach { stage ->
            if (payload.has(stage) && !payload.isNull(stage)) {
                put(stage, parseIsoTimestamp(payload, stage))
            }
        }
    }

    // Uses the same version split as enqueueNotification, but the raw payload is not unwrapped, so
    // a state update must sit at top level or directly under notification. Failures return the
    // error JSON without being logged.
    fun updateNotificationState(payloadJson: String): String = runCatching {
        val payload = JSONObject(payloadJson)
        val notification = payload.optJSONObject("notification") ?: payload
        if (notification.optInt("version", -1) == V2_VERSION) {
            require(!payload.has("contract") || payload.optString("contract") == V2_CONTRACT)
            removeV2Projection(notification)
        } else {
            updateV1State(payload)
        }
    }.getOrElse { errorJson("INVALID_NOTIFICATION_PAYLOAD") }

    // Keyed by the dedup key of the mapped v1 message: every pending reminder with that key is
    // cancelled and dropped, and its displayed mark is cleared. The key is parked as handled only
    // for read, acknowledged, completed or cancelled states; any other state just removes the
    // reminder. The stored revision becomes this update's revision, so after an update at revision
    // 3 an enqueue at revision 3 answers unchanged and one at 4 schedules again.
    private fun updateV1State(payload: JSONObject): String {
        require(payload.optString("contract") == V1_CONTRACT)
        val notification = payload.getJSONObject("notification")
        val message = toV1Reminder(notification)
        val handled = notification.optString("state") in HANDLED_STATES
        val previous = repository.load()
        previous.pending
            .filter { it.dedupKey == message.dedupKey }
            .forEach { repository.cancel(it) }
        repository.save(
            previous.copy(
                pending = previous.pending.filterNot { it.dedupKey == message.dedupKey },
                handledKeys = if (handled) previous.handledKeys + message.dedupKey else previous.handledKeys,
                displayedKeys = previous.displayedKeys - message.dedupKey,
                latestRevisionByKey = previous.latestRevisionByKey + (message.dedupKey to message.revision),
            ),
        )
        return success(message, if (handled) "handled" else "removed", V1_CONTRACT)
    }

    // Accepts only the exact state-update shape: the five listed fields and no others, opaque ids,
    // a known lifecycle and an empty allowedActions array. Matching is by notificationId within
    // the v2 namespace, so v1 reminders are never touched. An update with no matching pending
    // reminder still answers ok with the lifecycle as its status.
    private fun removeV2Projection(payload: JSONObject): String {
        require(payload.optInt("version", -1) == V2_VERSION)
        require(fieldNames(payload) == V2_STATE_UPDATE_FIELDS)
        val notificationId = requiredOpaque(payload, "notificationId")
        requiredOpaque(payload, "correlationId")
        val lifecycle = required(payload, "lifecycle")
        require(lifecycle in V2_STATE_LIFECYCLES)
        require(requiredArray(payload, "allowedActions").length() == 0)
        val previous = repository.load()
        val related = previous.pending.filter {
            it.namespace == V2_NAMESPACE && it.notificationId == notificationId
        }
        // Read/acknowledged consume every related reminder, displayed or not,
        // and park its keys as handled. Terminal lifecycles cancel only the
        // reminders that have not been displayed yet.
        val consumed = lifecycle in V2_CONSUMED_LIFECYCLES
        val cancellable = if (consumed) related else related.filterNot { it.dedupKey in previous.displayedKeys }
        val dedupKeys = cancellable.map { it.dedupKey }
        cancellable.forEach { repository.cancel(it) }
        // Every related key, including displayed ones that stay pending under a terminal
        // lifecycle, gets Long.MAX_VALUE as its latest revision, so upsert answers unchanged for
        // any later copy of that notification.
        repository.save(
            previous.copy(
                pending = previous.pending - cancellable.toSet(),
                handledKeys = if (consumed) previous.handledKeys + dedupKeys else previous.handledKeys,
                displayedKeys = if (consumed) previous.displayedKeys - dedupKeys.toSet() else previous.displayedKeys,
                latestRevisionByKey = previous.latestRevisionByKey + related.associate { it.dedupKey to Long.MAX_VALUE },
            ),
        )
        return JSONObject()
            .put("ok", true)
            .put("contract", V2_CONTRACT)
            .put("data", JSONObject().put("notificationId", notificationId).put("status", lifecycle))
            .toString()
    }

    // Throws on the first violated rule and returns nothing on success; acceptEnvelope relies on
    // that. The key set must include every native required field and contain nothing outside the
    // required and optional sets, so an unexpected top-level field rejects the frame.
    private fun validateV2NativeEnvelope(payload: JSONObject) {
        val fields = fieldNames(payload)
        require(fields.containsAll(V2_NATIVE_REQUIRED_FIELDS))
        for (field in fields) {
            require(field in V2_NATIVE_REQUIRED_FIELDS || field in V2_NATIVE_OPTIONAL_FIELDS)
        }
        val version = payload.get("version")
        // version must be a JSON number, so a string "2" fails the is Number check.
        require(version is Number && payload.optInt("version", -1) == V2_VERSION)
        require(requiredOpaque(payload, "eventType") in V2_EVENT_TYPES)
        requireIsoTimestamp(payload, "outboxCreatedAt")
        requireIsoTimestamp(payload, "notificationPersistedAt")
        // wsPublishedAt is a required key but may be JSON null; webEnqueuedAt is optional. Each
        // present timestamp must match ISO_TIMESTAMP and parse.
        if (!payload.isNull("wsPublishedAt")) requireIsoTimestamp(payload, "wsPublishedAt")
        if (payload.has("webEnqueuedAt")) requireIsoTimestamp(payload, "webEnqueuedAt")
        val summary = requiredObject(payload, "summary")
        // All three summary keys must exist. title is trimmed, non-blank and at most 80
        // characters, while body is measured untrimmed and may be empty, up to 160. A blank
        // priority counts as normal, so priority "" passes but "urgent" fails.
        require(fieldNames(summary).containsAll(SUMMARY_FIELDS))
        require(required(summary, "title").length <= MAX_TITLE_LENGTH)
        require(summary.getString("body").length <= MAX_BODY_LENGTH)
        val summaryPriority = summary.optString("priority").trim().ifBlank {
            DEFAULT_SUMMARY_PRIORITY
        }
        require(summaryPriority in SUMMARY_PRIORITIES)
        val subject = requiredObject(payload, "subject")
        val subjectKind = required(subject, "kind")
        // An unknown subject kind fails here through error(), before getValue below, which relies
        // on both maps sharing the same two keys.
        val scopeField = V2_SUBJECT_SCOPE_IDS[subjectKind] ?: error("subjectKind")
        require(fieldNames(subject).containsAll(V2_SUBJECT_REQUIRED_FIELDS.getValue(subjectKind)))
        requiredOpaque(subject, "circleId")
        requiredOpaque(subject, scopeField)
        // occurrenceId must be present but may be JSON null; a present value
        // must be opaque-id shaped.
        require(subject.has("occurrenceId"))
        if (!subject.isNull("occurrenceId")) {
            val occurrenceId = subject.get("occurrenceId")
            require(occurrenceId is String && OPAQUE_ID.matches(occurrenceId))
        }
        // Identity fields are optional: blank or null values are skipped, and a present one is
        // limited to 120 characters after trimming.
        for (field in V2_SUBJECT_IDENTITY_FIELDS) {
            val value = optionalText(subject, field)
            if (value.isNotEmpty()) {
                require(value.length <= MAX_IDENTITY_LENGTH)
                // The sender avatar must be an https reference.
                if (field == SENDER_AVATAR_FIELD) {
                    require(value.startsWith("https://"))
                }
            }
        }
        // allowedActions must be present and may be empty. Every entry must
        // be a known action; anything unrecognized rejects the whole payload.
        val actions = requiredArray(payload, "allowedActions")
        // Entries are trimmed and lowercased before matching, so " Complete " is accepted as
        // complete; a non-string entry fails the is String check.
        val actionList = buildList {
            for (index in 0 until actions.length()) {
                val value = actions.get(index)
                require(value is String)
                add(value.trim().lowercase(Locale.ROOT).also { require(it in V2_ALLOWED_ACTIONS) })
            }
        }
        // Uniqueness is checked after normalization, so ["complete", "COMPLETE"] is rejected as a
        // duplicate.
        require(actionList.distinct().size == actionList.size)
        val receipt = requiredObject(payload, "receipt")
        // The receipt must have exactly required, status and quickReplies, and required must be a
        // real JSON boolean. Every quick reply must have exactly code and label, with both
        // non-blank after trimming and codes unique.
        require(fieldNames(receipt) == RECEIPT_FIELDS)
        val receiptRequired = requiredBoolean(receipt, "required")
        require(required(receipt, "status") in RECEIPT_STATUSES)
        val quickReplies = requiredArray(receipt, "quickReplies")
        val quickReplyCodes = buildList {
            for (index in 0 until quickReplies.length()) {
                val reply = quickReplies.getJSONObject(index)
                require(fieldNames(reply) == QUICK_REPLY_FIELDS)
                val code = required(reply, "code")
                require(code.length <= MAX_QUICK_REPLY_CODE_LENGTH)
                require(required(reply, "label").length <= MAX_LABEL_LENGTH)
                add(code)
            }
        }
        require(quickReplyCodes.distinct().size == quickReplyCodes.size)
        // Cross rules: a receipt that is not required must say not_required and carry no replies
        // and no actions, and a required receipt may use any other known status. After
        // projectGatewayEnvelope these rules hold for gateway frames, since it rewrites both the
        // receipt and the actions.
        if (!receiptRequired) {
            require(required(receipt, "status") == RECEIPT_NOT_REQUIRED)
            require(quickReplyCodes.isEmpty())
            require(actionList.isEmpty())
        } else if (required(receipt, "status") == RECEIPT_NOT_REQUIRED) {
            error("receipt")
        }
        // deviceScope is optional, but when present it must be shaped as an opaque id;
        // toV2Reminder uses it as the reminder's recipient.
        if (payload.has("deviceScope")) requiredOpaque(payload, "deviceScope")
    }

    // Projects a gateway v2 frame onto the native envelope: drops the gateway
    // routing fields, derives a missing target route, fills the sender
    // identity from the gateway actor fields and normalizes the receipt.
    // Payloads that are not v2 pass unchanged.
    private fun projectGatewayEnvelope(frame: JSONObject): JSONObject {
        // Works on a copy rebuilt from the frame's text, so the caller's object is not modified,
        // while derivedRoute still reads the untouched frame.
        if (frame.optInt("version", -1) != V2_VERSION) return frame
        return JSONObject(frame.toString()).apply {
            GATEWAY_ENVELOPE_EXTRAS.forEach { remove(it) }
            if (optionalText(this, "targetRoute").isBlank()) put("targetRoute", derivedRoute(frame))
            // occurrenceId is added as JSON null when missing, since validation requires the key.
            optJSONObject("subject")?.let { subject ->
                if (!subject.has("occurrenceId")) subject.put("occurrenceId", JSONObject.NULL)
                // A missing senderLabel is taken from actorDisplayName, or else from a top-level
                // senderLabel. The actor fields were removed from the copy above, so they are read
                // from the original frame.
                if (optionalText(subject, SENDER_LABEL_FIELD).isBlank()) {
                    val gatewayLabel = optionalText(frame, "actorDisplayName").ifBlank {
                        optionalText(frame, SENDER_LABEL_FIELD)
                    }
                    if (gatewayLabel.isNotBlank()) subject.put(SENDER_LABEL_FIELD, gatewayLabel)
                }
                // Only an https avatar reference from the gateway is carried
                // into the subject.
                if (optionalText(subject, SENDER_AVATAR_FIELD).isBlank()) {
                    val gatewayAvatar = optionalText(frame, "actorAvatarUrl")
                    if (gatewayAvatar.startsWith("https://")) {
                        subject.put(SENDER_AVATAR_FIELD, gatewayAvatar)
                    }
                }
            }
            // The receipt is always replaced by its normalized form, even when the frame had none;
            // a missing receipt becomes a not-required one.
            val receipt = normalizeReceipt(optJSONObject("receipt"))
            put("receipt", receipt)
            // Without a required receipt no action is allowed.
            if (!receipt.optBoolean("required")) {
                put("allowedActions", JSONArray())
            }
        }
    }

    // An emergency alert that fails strict validation is retried without
    // actions and with a not-required receipt, so the alert is still
    // delivered. Every other field is validated again; if that still fails,
    // the original error is thrown.
    private fun acceptEnvelope(envelope: JSONObject): JSONObject {
        val original = runCatching { validateV2NativeEnvelope(envelope) }
        // validateV2NativeEnvelope returns Unit, so getOrNull is non-null on success and this
        // block runs only after a failure.
        original.getOrNull() ?: run {
            if (isEmergencyAlert(envelope)) {
                // Example: an emergency frame whose receipt lists one quick-reply code twice is
                // accepted degraded and later stored without actions, while one with a title over
                // 80 characters fails both times.
                val degraded = JSONObject(envelope.toString())
                    .put("allowedActions", JSONArray())
                    .put(
                        "receipt",
                        JSONObject()
                            .put("required", false)
                            .put("status", RECEIPT_NOT_REQUIRED)
                            .put("quickReplies", JSONArray()),
                    )
                val degradedResult = runCatching { validateV2NativeEnvelope(degraded) }
                if (degradedResult.isSuccess) {
                    Log.w(
                        LOG_TAG,
                        "emergency envelope accepted without actions: ${rejectionReason(original.exceptionOrNull()!!)} declaredActions=${envelope.optJSONArray("allowedActions")}",
                    )
                    return degraded
                }
            }
            throw original.exceptionOrNull()!!
        }
        return envelope
    }

    // Any one of three markers is enough: the emergency eventType, an optional type field of
    // emergency_alert, or a subject of the emergency kind.
    private fun isEmergencyAlert(envelope: JSONObject): Boolean {
        return optionalText(envelope, "eventType") == EMERGENCY_EVENT_TYPE ||
            optionalText(envelope, "type") == EMERGENCY_NOTIFICATION_TYPE ||
            envelope.optJSONObject("subject")?.let { optionalText(it, "kind") } == EMERGENCY_SUBJECT_KIND
    }

    // Builds an in-app "#/messages" route from the notification id, the task
    // or alert id and the circle id of the frame.
    private fun derivedRoute(frame: JSONObject): String {
        // Example: notificationId n1 and a circle_task subject with taskId t:9 and circleId c2
        // give #/messages?focus=n1&taskId=t%3A9&circle=c2. An emergency subject uses alertId
        // instead, and with none of the three ids the route is a bare #/messages. toV2Reminder
        // later checks the route against the returnTo allow-list.
        val subject = frame.optJSONObject("subject")
        val notificationId = optionalText(frame, "notificationId")
        val circleId = subject?.let { optionalText(it, "circleId") }.orEmpty()
        val isEmergency = subject?.let { optionalText(it, "kind") } == EMERGENCY_SUBJECT_KIND
        val opaqueScopeId =
            subject?.let { optionalText(it, if (isEmergency) "alertId" else "taskId") }.orEmpty()
        val params = buildList {
            if (notificationId.isNotBlank()) add("focus=${encoded(notificationId)}")
            if (opaqueScopeId.isNotBlank()) add("${if (isEmergency) "alertId" else "taskId"}=${encoded(opaqueScopeId)}")
            if (circleId.isNotBlank()) add("circle=${encoded(circleId)}")
        }
        return if (params.isEmpty()) "#/messages" else "#/messages?${params.joinToString("&")}"
    }

    // Form encoding as URLEncoder defines it: letters, digits and . - * _ stay as they are, a
    // space becomes +, and other characters such as : become percent escapes.
    private fun encoded(value: String): String = URLEncoder.encode(value, "UTF-8")

    // required:false pins status=not_required and drops the quick replies.
    // Under a required receipt the two known aliases ("not_acquired" /
    // "not acquired") map to pending, and any other unknown status is clamped
    // to "unavailable".
    private fun normalizeReceipt(receipt: JSONObject?): JSONObject {
        // A null receipt gives required false. Status matching ignores case through lowercase.
        // With required true, "Not Acquired" becomes pending, "SUBMITTED" stays submitted, and
        // "not_required" or "done" become unavailable.
        val required = receipt?.optBoolean("required", false) ?: false
        val status = (receipt?.let { optionalText(it, "status") }.orEmpty()).lowercase(Locale.ROOT)
        val normalizedStatus = when {
            !required -> RECEIPT_NOT_REQUIRED
            status in RECEIPT_STATUS_ALIASES -> RECEIPT_STATUS_ALIASES.getValue(status)
            status in V2_RECEIPT_STATUSES -> status
            else -> RECEIPT_UNAVAILABLE
        }
        val quickReplies = JSONArray()
        if (required) {
            val replies = receipt?.optJSONArray("quickReplies") ?: JSONArray()
            for (index in 0 until replies.length()) {
                // Non-object entries are skipped. Codes and labels are only trimmed here; length
                // limits and code uniqueness are enforced later by validateV2NativeEnvelope.
                val reply = replies.optJSONObject(index) ?: continue
                // The alias fields optionCode/labelSnapshot are accepted under
                // the canonical names; an option without both a code and a
                // label is dropped.
                val code = optionalText(reply, "code").ifBlank { optionalText(reply, "optionCode") }
                val label = optionalText(reply, "label").ifBlank { optionalText(reply, "labelSnapshot") }
                if (code.isNotBlank() && label.isNotBlank()) {
                    quickReplies.put(JSONObject().put("code", code).put("label", label))
                }
            }
        }
        return JSONObject()
            .put("required", required)
            .put("status", normalizedStatus)
            .put("quickReplies", quickReplies)
    }

    // Peels up to MAX_ENVELOPE_DEPTH wrapper levels ("data" or
    // "notification") until a v2 frame or a payload with a notification
    // contract appears; otherwise the payload is returned as it is.
    private fun unwrapEnvelope(payload: JSONObject): JSONObject {
        // Example: {"data":{"notification":{"version":2,...}}} is peeled twice and the inner v2
        // object is returned; data is tried before notification at each level. After three
        // descents the object reached is returned without further checks, and a level with neither
        // key ends the search there.
        var current = payload
        repeat(MAX_ENVELOPE_DEPTH) {
            if (current.optInt("version", -1) == V2_VERSION) return current
            if (current.optString("contract").startsWith(CONTRACT_PREFIX)) return current
            val inner = current.optJSONObject("data")
                ?: current.optJSONObject("notification")
                ?: return current
            current = inner
        }
        return current
    }

    // Collects only the object's own keys; nested objects are not walked. Exact-shape checks
    // compare these sets for equality, so key order does not matter.
    private fun fieldNames(value: JSONObject): Set<String> {
        val names = mutableSetOf<String>()
        val keys = value.keys()
        while (keys.hasNext()) {
            names += keys.next()
        }
        return names
    }

    // get throws JSONException for a missing key, and JSON null is not a JSONObject, so both an
    // absent and a null value reject the payload. The same holds for the array and boolean helpers
    // below.
    private fun requiredObject(payload: JSONObject, name: String): JSONObject {
        val value = payload.get(name)
        require(value is JSONObject)
        return value
    }

    private fun requiredArray(payload: JSONObject, name: String): JSONArray {
        val value = payload.get(name)
        require(value is JSONArray)
        return value
    }

    // Only a JSON boolean passes; a string "true" is rejected.
    private fun requiredBoolean(payload: JSONObject, name: String): Boolean {
        val value = payload.get(name)
        require(value is Boolean)
        return value
    }

    // Revision gate: a missing key counts as 0 and mapped revisions are at least 1, so a first
    // arrival always schedules. Example: with 5 stored, an incoming revision 5 answers unchanged
    // without touching the schedule or timing. An incoming 6 cancels the pending reminder of that
    // key, replaces it, clears its displayed mark so it may show again, stores 6 and schedules.
    private fun upsert(
        message: ReminderMessage,
        contract: String,
        recordNativeReceived: Boolean = false,
    ): String {
        val state = repository.load()
        val latest = state.latestRevisionByKey[message.dedupKey] ?: 0L
        if (latest >= message.revision) return success(message, "unchanged", contract)
        // The cancellation goes through the repository before the new state is saved and the
        // message is scheduled; handledKeys is left as it is.
        state.pending.firstOrNull { it.dedupKey == message.dedupKey }?.let(repository::cancel)
        repository.save(
            state.copy(
                pending = state.pending.filterNot { it.dedupKey == message.dedupKey } + message,
                displayedKeys = state.displayedKeys - message.dedupKey,
                latestRevisionByKey = state.latestRevisionByKey + (message.dedupKey to message.revision),
            ),
        )
        repository.schedule(message)
        // Stamped after the revision gate, so an "unchanged" duplicate does
        // not overwrite the original arrival stamp.
        if (recordNativeReceived) timingRecorder.recordNativeReceived(message, nowMillis())
        // Reads the clock again. For v2 reminders, deliverAt is the clock value taken during
        // mapping, so with a non-decreasing clock deliverDue runs at once, while a future v1
        // deliverAtEpochMs is left to the schedule.
        if (message.deliverAtEpochMs <= nowMillis()) deliverDue()
        return success(message, "scheduled", contract)
    }

    // The nested notification must repeat the v1 contract in contractVersion, and ownerWid,
    // messageId, type and title must be non-blank. Defaults: occurrenceId becomes
    // notification:<messageId>, a missing or lower revision becomes 1, and a missing or
    // non-positive deliverAtEpochMs becomes now. The display window ends 86,400,000 ms (24 h)
    // after delivery.
    private fun toV1Reminder(value: JSONObject): ReminderMessage {
        require(value.optString("contractVersion") == V1_CONTRACT)
        val ownerWid = required(value, "ownerWid")
        val messageId = required(value, "messageId")
        val occurrenceId = value.optString("occurrenceId").trim().ifBlank { "notification:$messageId" }
        val revision = value.optLong("revision", 1L).coerceAtLeast(1L)
        val deliverAt = value.optLong("deliverAtEpochMs", nowMillis()).takeIf { it > 0L } ?: nowMillis()
        return ReminderMessage(
            namespace = V1_NAMESPACE,
            messageId = messageId,
            occurrenceId = occurrenceId,
            recipientUserId = ownerWid,
            revision = revision,
            source = sourceFor(value.optString("source")),
            type = required(value, "type"),
            priority = priorityFor(value.optString("source"), value.optString("type")),
            sourceLabel = labelFor(value.optString("source")),
            title = required(value, "title"),
            summary = value.optString("summary"),
            privacyLevel = "private",
            actions = v1ActionsFor(value.optJSONArray("allowedActions") ?: JSONArray()),
            deliverAtEpochMs = deliverAt,
            displayExpiresAtEpochMs = deliverAt + DISPLAY_WINDOW_MILLIS,
            deliveryPolicy = deliveryPolicyFor(value.optString("deliveryPolicy")),
        )
    }

    // The revision is the publish timestamp in epoch milliseconds. A republish with a later
    // wsPublishedAt therefore supersedes the stored reminder in upsert, while a redelivery of the
    // same frame answers unchanged.
    private fun toV2Reminder(value: JSONObject): ReminderMessage {
        // Every opaque identifier is validated before the reminder is stored.
        val notificationId = requiredOpaque(value, "notificationId")
        val correlationId = requiredOpaque(value, "correlationId")
        requiredOpaque(value, "eventType")
        val subject = value.getJSONObject("subject")
        val subjectKind = requiredOpaque(subject, "kind")
        val scopeField = V2_SUBJECT_SCOPE_IDS[subjectKind] ?: error("subjectKind")
        requiredOpaque(subject, "circleId")
        requiredOpaque(subject, scopeField)
        val summary = value.getJSONObject("summary")
        // The route drives an in-app navigation, so it must pass the same
        // allow-list as the returnTo check.
        val targetRoute = required(value, "targetRoute")
        require(NativeAuthState.isAllowedReturnTo(targetRoute))
        // The revision is the realtime publish time, falling back to the
        // persisted time when wsPublishedAt is null.
        val revision = if (value.isNull("wsPublishedAt")) {
            parseIsoTimestamp(value, "notificationPersistedAt")
        } else {
            parseIsoTimestamp(value, "wsPublishedAt")
        }.coerceAtLeast(1L)
        // The remaining server timestamps must parse as well.
        requireIsoTimestamp(value, "outboxCreatedAt")
        requireIsoTimestamp(value, "notificationPersistedAt")
        val receipt = value.getJSONObject("receipt")
        val isEmergency = subjectKind == EMERGENCY_SUBJECT_KIND
        // Priority table: emergency with high gives SOS, emergency otherwise gives HIGH_RISK, a
        // task with high gives IMPORTANT, and anything else gives NORMAL.
        val summaryPriority = summary.optString("priority").trim().ifBlank { DEFAULT_SUMMARY_PRIORITY }
        val senderLabel = optionalText(subject, SENDER_LABEL_FIELD)
        val senderAvatarUrl = optionalText(subject, SENDER_AVATAR_FIELD)
        val circleLabel = optionalText(subject, CIRCLE_LABEL_FIELD)
        // A null or blank occurrenceId becomes the literal notification.
        val occurrenceId = (if (subject.isNull("occurrenceId")) "" else subject.optString("occurrenceId")).trim()
            .ifBlank { "notification" }
        // deviceScope, when present, is the recipient, else device-unknown. Delivery is immediate
        // with a 24 h display window, and sourceLabel falls back to one of two fixed labels when
        // the subject has no circleLabel.
        return ReminderMessage(
            namespace = V2_NAMESPACE,
            messageId = notificationId,
            occurrenceId = occurrenceId,
            recipientUserId = value.optString("deviceScope").trim().ifBlank { DEFAULT_DEVICE_SCOPE },
            revision = revision,
            source = if (isEmergency) ReminderSource.EMERGENCY else ReminderSource.CIRCLE,
            type = if (isEmergency) "circle_emergency_notification" else "circle_task_notification",
            priority = when {
                isEmergency && summaryPriority == "high" -> ReminderPriority.SOS
                isEmergency -> ReminderPriority.HIGH_RISK
                summaryPriority == "high" -> ReminderPriority.IMPORTANT
                else -> ReminderPriority.NORMAL
            },
            sourceLabel = circleLabel.ifBlank { if (isEmergency) "紧急求助" else "红豆圈" },
            title = required(summary, "title"),
            summary = summary.optString("body"),
            privacyLevel = "private",
            actions = v2ActionsFor(
                value.optJSONArray("allowedActions") ?: JSONArray(),
                receipt,
            ),
            deliverAtEpochMs = nowMillis(),
            displayExpiresAtEpochMs = nowMillis() + DISPLAY_WINDOW_MILLIS,
            deliveryPolicy = ReminderDeliveryPolicy.BUBBLE_AND_SYSTEM,
            notificationId = notificationId,
            correlationId = correlationId,
            targetRoute = targetRoute,
            senderLabel = senderLabel,
            senderAvatarUrl = senderAvatarUrl,
            circleLabel = circleLabel,
        )
    }

    // notificationId is reported as the messageId when the message's own notificationId is blank.
    private fun success(message: ReminderMessage, status: String, contract: String): String =
        JSONObject()
            .put("ok", true)
            .put("contract", contract)
            .put(
                "data",
                JSONObject()
                    .put("notificationId", message.notificationId.ifBlank { message.messageId })
                    .put("messageId", message.messageId)
                    .put("occurrenceId", message.occurrenceId)
                    .put("status", status),
            )
            .toString()

    private fun errorJson(code: String): String = JSONObject().put("ok", false).put("error", code).toString()

    // optString gives an empty string for a missing key, so absence and blank text fail the same
    // way; the returned value is trimmed.
    private fun required(payload: JSONObject, name: String): String =
        payload.optString(name).trim().also { require(it.isNotBlank()) }

    // Missing keys and JSON nulls both read as empty; present values are trimmed.
    private fun optionalText(payload: JSONObject, name: String): String {
        if (!payload.has(name) || payload.isNull(name)) return ""
        return payload.optString(name).trim()
    }

    // Example: task:42 and a.b-c_1 pass, while task 42 (with a space) or a 161-character id fail.
    private fun requiredOpaque(payload: JSONObject, name: String): String =
        required(payload, name).also {
            require(it.length <= MAX_OPAQUE_ID_LENGTH && OPAQUE_ID.matches(it))
        }

    // Validation-only wrapper; the parsed value is discarded.
    private fun requireIsoTimestamp(value: JSONObject, name: String) {
        parseIsoTimestamp(value, name)
    }

    // Accepts only date-time text with a T separator and an explicit Z or ±hh:mm offset. Text the
    // regex lets through can still fail OffsetDateTime.parse, which throws. The value is returned
    // as epoch milliseconds.
    private fun parseIsoTimestamp(value: JSONObject, name: String): Long {
        val raw = required(value, name)
        require(ISO_TIMESTAMP.matches(raw))
        return OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    }

    // Maps source aliases ignoring case; an empty or unknown source falls back to SCHEDULE.
    private fun sourceFor(source: String): ReminderSource = when (source.lowercase(Locale.ROOT)) {
        "circle", "redbean_circle" -> ReminderSource.CIRCLE
        "health", "medication" -> ReminderSource.HEALTH
        "todo", "task" -> ReminderSource.TODO
        "emergency", "sos" -> ReminderSource.EMERGENCY
        "system" -> ReminderSource.SYSTEM
        else -> ReminderSource.SCHEDULE
    }

    // sos in either source or type wins over emergency, so source emergency with type sos gives
    // SOS; the comparison ignores case.
    private fun priorityFor(source: String, type: String): ReminderPriority = when {
        source.equals("sos", true) || type.equals("sos", true) -> ReminderPriority.SOS
        source.equals("emergency", true) -> ReminderPriority.HIGH_RISK
        else -> ReminderPriority.NORMAL
    }

    // The label follows the mapped source, so aliases share a label and unknown sources get the
    // schedule label.
    private fun labelFor(source: String): String = when (sourceFor(source)) {
        ReminderSource.CIRCLE -> "红豆圈"
        ReminderSource.HEALTH -> "健康提醒"
        ReminderSource.TODO -> "待办提醒"
        ReminderSource.EMERGENCY -> "紧急提醒"
        ReminderSource.SYSTEM -> "系统消息"
        ReminderSource.SCHEDULE -> "日程提醒"
    }

    // v1 knows complete, open_detail and acknowledge. Unknown values are
    // ignored; an empty result falls back to open_detail only.
    private fun v1ActionsFor(values: JSONArray): List<ReminderAction> = buildList {
        for (index in 0 until values.length()) {
            // Entries are trimmed and lowercased, so "Complete" counts as complete.
            val action = values.optString(index).trim().lowercase(Locale.ROOT)
            when (action) {
                "complete" -> add(ReminderAction.COMPLETE)
                "open_detail" -> add(ReminderAction.OPEN_DETAIL)
                "acknowledge" -> add(ReminderAction.ACKNOWLEDGE)
            }
        }
        if (isEmpty()) add(ReminderAction.OPEN_DETAIL)
    }

    // A local action is allowed only under a required, pending receipt, and
    // only when a matching quick-reply code backs it.
    private fun v2ActionsFor(values: JSONArray, receipt: JSONObject): List<ReminderAction> {
        // Example: a required pending receipt with codes ACKNOWLEDGED and ON_THE_WAY, plus actions
        // acknowledge, complete and responding, yields ACKNOWLEDGE and SOS_CONTACTING; complete is
        // dropped because COMPLETED is missing. Codes are compared case-sensitively, and a
        // submitted or unavailable receipt yields no actions.
        val receiptPending = receipt.optBoolean("required") && receipt.optString("status") == "pending"
        if (!receiptPending) return emptyList()
        val availableCodes = buildSet {
            val replies = receipt.optJSONArray("quickReplies") ?: JSONArray()
            for (index in 0 until replies.length()) {
                add(replies.optJSONObject(index)?.optString("code").orEmpty())
            }
        }
        return buildList {
            for (index in 0 until values.length()) {
                when (values.optString(index).trim().lowercase(Locale.ROOT)) {
                    "acknowledge" -> if ("ACKNOWLEDGED" in availableCodes) add(ReminderAction.ACKNOWLEDGE)
                    "complete" -> if ("COMPLETED" in availableCodes) add(ReminderAction.COMPLETE)
                    // Backed by any of the SOS responder quick-reply codes.
                    "responding" -> if (availableCodes.any { it in SOS_RESPONSE_CODES }) add(ReminderAction.SOS_CONTACTING)
                }
            }
        }.distinct()
    }

    // Unknown or empty values map to ADAPTIVE.
    private fun deliveryPolicyFor(value: String): ReminderDeliveryPolicy = when (value.lowercase(Locale.ROOT)) {
        "bubble_and_system" -> ReminderDeliveryPolicy.BUBBLE_AND_SYSTEM
        "bubble_only" -> ReminderDeliveryPolicy.BUBBLE_ONLY
        "system_only" -> ReminderDeliveryPolicy.SYSTEM_ONLY
        else -> ReminderDeliveryPolicy.ADAPTIVE
    }

    companion object {
        /**
         * 86,400,000 ms, one day.
         */
        private const val DISPLAY_WINDOW_MILLIS = 24 * 60 * 60 * 1000L
        private const val DEFAULT_DEVICE_SCOPE = "device-unknown"
        private const val EMERGENCY_SUBJECT_KIND = "circle_emergency_alert"
        private const val EMERGENCY_EVENT_TYPE = "circle.emergency.alert"
        private const val EMERGENCY_NOTIFICATION_TYPE = "emergency_alert"
        private const val SENDER_LABEL_FIELD = "senderLabel"
        private const val SENDER_AVATAR_FIELD = "senderAvatarUrl"
        private const val CIRCLE_LABEL_FIELD = "circleLabel"
        private const val V1_NAMESPACE = "notification"
        private const val V1_CONTRACT = "notification/v1"
        private const val V2_NAMESPACE = "notification-v2"
        /**
         * The contract string returned in every v2 answer and the only contract a v2 payload may
         * declare.
         */
        private const val V2_CONTRACT = "notification/v2-rc.1"
        /**
         * Any contract with this prefix stops unwrapEnvelope at that level.
         */
        private const val CONTRACT_PREFIX = "notification/"
        private const val V2_VERSION = 2
        private const val MAX_OPAQUE_ID_LENGTH = 160
        private const val MAX_TITLE_LENGTH = 80
        private const val MAX_BODY_LENGTH = 160
        private const val MAX_IDENTITY_LENGTH = 120
        private const val MAX_LABEL_LENGTH = 80
        private const val MAX_QUICK_REPLY_CODE_LENGTH = 64
        private const val DEFAULT_SUMMARY_PRIORITY = "normal"
        private const val RELATED_UPDATE_STATUS = "related_update"
        private const val RECEIPT_NOT_REQUIRED = "not_required"
        private const val RECEIPT_UNAVAILABLE = "unavailable"
        /**
         * Maximum number of wrapper levels unwrapEnvelope descends.
         */
        private const val MAX_ENVELOPE_DEPTH = 3
        private const val LOG_TAG = "XiaodouReminder"

        /**
         * v1 states that park the key as handled; other states only remove the reminder.
         */
        private val HANDLED_STATES = setOf("read", "acknowledged", "completed", "cancelled")
        /**
         * Terminal lifecycles cancel only reminders not yet displayed and do not mark them
         * handled.
         */
        private val V2_TERMINAL_LIFECYCLES = setOf("cancelled", "expired", "revoked")
        // Read/acknowledged consume the reminder and mark it handled.
        private val V2_CONSUMED_LIFECYCLES = setOf("read", "acknowledged")
        private val V2_STATE_LIFECYCLES = V2_TERMINAL_LIFECYCLES + V2_CONSUMED_LIFECYCLES
        private val V2_EVENT_TYPES = setOf(
            "circle.task.created",
            "circle.task.reminder",
            "circle.task.receipt_updated",
            "circle.task.completed",
            "circle.task.cancelled",
            EMERGENCY_EVENT_TYPE,
        )
        private val SUMMARY_FIELDS = setOf("title", "body", "priority")
        private val SUMMARY_PRIORITIES = setOf("low", "normal", "high")
        private val V2_SUBJECT_REQUIRED_FIELDS = mapOf(
            "circle_task" to setOf("kind", "circleId", "taskId", "occurrenceId"),
            EMERGENCY_SUBJECT_KIND to setOf("kind", "circleId", "alertId", "occurrenceId"),
        )
        /**
         * Maps each subject kind to its scope id field; a kind missing here is rejected.
         */
        private val V2_SUBJECT_SCOPE_IDS = mapOf(
            "circle_task" to "taskId",
            EMERGENCY_SUBJECT_KIND to "alertId",
        )
        // Optional display identity fields of the subject.
        private val V2_SUBJECT_IDENTITY_FIELDS = setOf(SENDER_LABEL_FIELD, SENDER_AVATAR_FIELD, CIRCLE_LABEL_FIELD)
        // Actions accepted in a v2 envelope.
        private val V2_ALLOWED_ACTIONS = setOf(
            "acknowledge",
            "complete",
            "responding",
        )
        // Quick-reply codes that back the SOS responding action.
        private val SOS_RESPONSE_CODES = setOf("RESPONDING", "ON_THE_WAY")
        private val RECEIPT_FIELDS = setOf("required", "status", "quickReplies")
        /**
         * Statuses a validated receipt may carry.
         */
        private val RECEIPT_STATUSES = setOf("pending", "submitted", RECEIPT_NOT_REQUIRED, RECEIPT_UNAVAILABLE)
        // Statuses kept as they are under a required receipt; any other
        // unknown status is clamped to "unavailable" in normalizeReceipt.
        private val V2_RECEIPT_STATUSES = setOf("pending", "submitted", RECEIPT_UNAVAILABLE)
        private val RECEIPT_STATUS_ALIASES = mapOf(
            "not_acquired" to "pending",
            "not acquired" to "pending",
        )
        private val QUICK_REPLY_FIELDS = setOf("code", "label")
        // Gateway routing fields removed by projectGatewayEnvelope before the
        // strict validation.
        private val GATEWAY_ENVELOPE_EXTRAS = setOf(
            "eventId",
            "occurredAt",
            "audience",
            "lifecycle",
            "status",
            "readAt",
            "actorDisplayName",
            "actorAvatarUrl",
        )
        // Fields every native v2 envelope must carry.
        private val V2_NATIVE_REQUIRED_FIELDS = setOf(
            "version",
            "correlationId",
            "notificationId",
            "eventType",
            "outboxCreatedAt",
            "notificationPersistedAt",
            "wsPublishedAt",
            "summary",
            "subject",
            "allowedActions",
            "receipt",
            "targetRoute",
        )
        /**
         * Fields a native envelope may carry besides the required ones; any other field rejects
         * it.
         */
        private val V2_NATIVE_OPTIONAL_FIELDS = setOf(
            "deviceScope",
            "webEnqueuedAt",
            "deliveryPolicy",
            "idempotencyKey",
            "type",
            "relatedNotificationId",
        )
        /**
         * The exact field set of a v2 state update, compared by set equality.
         */
        private val V2_STATE_UPDATE_FIELDS = setOf(
            "version",
            "notificationId",
            "correlationId",
            "lifecycle",
            "allowedActions",
        )
        /**
         * Opaque ids are 1 to 160 characters drawn from letters, digits, dot, underscore, colon
         * and hyphen.
         */
        private val OPAQUE_ID = Regex("[A-Za-z0-9._:-]{1,$MAX_OPAQUE_ID_LENGTH}")
        /**
         * Only the shape is checked here: a four-digit year, two-digit month and day, T, any text,
         * then Z or a ±hh:mm offset. OffsetDateTime.parse does the full check.
         */
        private val ISO_TIMESTAMP = Regex("\\d{4}-\\d{2}-\\d{2}T.+(?:Z|[+-]\\d{2}:\\d{2})")
        // Server timestamps recorded into the envelope timing.
        private val SERVER_TIMELINE_STAGES = listOf(
            "outboxCreatedAt",
            "notificationPersistedAt",
            "wsPublishedAt",
            "webEnqueuedAt",
        )
    }
}
