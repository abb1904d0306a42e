/*
 * Stores assistant conversations and events in SQLite and reads them back as day-grouped history.
 * Each public instance method first checks the device scope against a fixed pattern, and each read
 * filters on owner and scope together, with an empty owner as the default. Events are written with
 * insert-or-ignore, so repeating an id returns the stored row instead of failing, and summaries
 * are screened against sensitive-data patterns before any write. History queries build a
 * parameterized WHERE clause from optional filters, cap the row count, and group rows by local
 * date.
 */
package com.fenvirix.xiaodou.mobile.assistant

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class AssistantStore(
  private val database: AssistantDatabase,
  private val zoneId: ZoneId = ZoneId.systemDefault()
) {
  fun getOrCreateConversation(
    scope: String,
    requestedId: String?,
    now: Instant = Instant.now(),
    ownerWid: String = ""
  ): Conversation {
    requireValidScope(scope)
    // The requested id is used only if the whole string matches the pattern; otherwise it is built
    // from the epoch milliseconds, e.g. 1700000000000 gives "conversation-1700000000000".
    val id = requestedId?.takeIf { CONVERSATION_PATTERN.matches(it) } ?: "conversation-${now.toEpochMilli()}"
    val nowText = now.toString()
    val values = ContentValues().apply {
      // With a non-blank owner the stored key is prefixed, e.g. owner "w1", scope "scope-abc123",
      // id "conversation-1" gives "conversation:w1:scope-abc123:conversation-1", while the
      // returned Conversation keeps the bare id.
      put("id", conversationStorageId(ownerWid, scope, id))
      put("owner_wid", ownerWid)
      put("device_scope", scope)
      put("title_summary", "")
      put("created_at", nowText)
      put("updated_at", nowText)
    }
    // An existing row is left untouched, yet the returned Conversation still reports the current
    // time and an empty title rather than the stored values.
    database.writableDatabase.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    return Conversation(id, scope, "", nowText, nowText, ownerWid)
  }

  fun appendEvent(event: AssistantEvent): AppendResult {
    requireValidScope(event.deviceScope)
    // A blank summary throws IllegalArgumentException, while a summary matching a high-risk
    // pattern fails the check below with IllegalStateException carrying the validation code.
    require(event.summary.isNotBlank()) { "summary is required" }
    val validation = validateSummary(event.summary)
    check(validation.allowed) { validation.code ?: "SUMMARY_INVALID" }
    val values = ContentValues().apply {
      put("id", event.id)
      put("conversation_id", event.conversationId)
      put("owner_wid", event.ownerWid)
      put("device_scope", event.deviceScope)
      put("occurred_at", event.occurredAt)
      put("local_date", event.localDate)
      put("event_type", event.eventType)
      put("role", event.role)
      put("summary", event.summary)
      put("status", event.status)
      put("action_type", event.actionType)
      put("source", event.source)
      put("business_route", event.businessRoute)
      put("payload_json", event.payloadJson)
      put("idempotency_key", event.idempotencyKey)
    }
    // The insert returns -1 when no row was written, which is what decides both the inserted flag
    // and the read-back below.
    val rowId = database.writableDatabase.insertWithOnConflict("assistant_events", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    // When the row already exists, return the stored event if it can be read back.
    val stored = if (rowId == -1L) findById(event.ownerWid, event.deviceScope, event.id) ?: event else event
    return AppendResult(inserted = rowId != -1L, event = stored)
  }

  fun findEvent(scope: String, id: String, ownerWid: String = ""): AssistantEvent? {
    requireValidScope(scope)
    return findById(ownerWid, scope, id)
  }

  fun findLatestConversationIdWithEvents(scope: String, ownerWid: String = ""): String? {
    requireValidScope(scope)
    // occurred_at is ordered as text, so picking the latest relies on timestamps sharing one
    // sortable format.
    database.readableDatabase.query(
      "assistant_events",
      arrayOf("conversation_id"),
      "owner_wid = ? AND device_scope = ?",
      arrayOf(ownerWid, scope),
      null,
      null,
      "occurred_at DESC",
      "1"
    ).use { cursor ->
      return if (cursor.moveToFirst()) cursor.getString(0) else null
    }
  }

  fun queryHistory(scope: String, query: HistoryQuery = HistoryQuery(), ownerWid: String = ""): HistoryResult {
    requireValidScope(scope)
    // Clauses and bind values are appended in step, so each "?" lines up with its value in the
    // final argument array.
    val clauses = mutableListOf("owner_wid = ?", "device_scope = ?")
    val values = mutableListOf<String>(ownerWid, scope)
    query.conversationId?.takeIf { it.isNotBlank() }?.let {
      clauses += "conversation_id = ?"
      values += it
    }
    query.date?.let {
      clauses += "local_date = ?"
      values += it
    }
    query.from?.let {
      clauses += "local_date >= ?"
      values += it
    }
    query.to?.let {
      clauses += "local_date <= ?"
      values += it
    }
    if (query.search.isNotBlank()) {
      clauses += "summary LIKE ?"
      // The search text is cut to 120 characters and wrapped for a substring match.
      values += "%" + query.search.take(120) + "%"
    }
    if (query.types.isNotEmpty()) {
      // One placeholder is generated per requested type, e.g. two types give "event_type IN
      // (?,?)".
      clauses += "event_type IN (${query.types.joinToString(",") { "?" }})"
      values += query.types
    }
    if (query.statuses.isNotEmpty()) {
      clauses += "status IN (${query.statuses.joinToString(",") { "?" }})"
      values += query.statuses
    }
    val events = mutableListOf<AssistantEvent>()
    database.readableDatabase.query(
      "assistant_events",
      EVENT_COLUMNS,
      clauses.joinToString(" AND "),
      values.toTypedArray(),
      null,
      null,
      "occurred_at ASC",
      query.limit.coerceIn(1, 100).toString()
    ).use { cursor ->
      while (cursor.moveToNext()) events += cursor.toEvent()
    }
    // The count is the number of rows returned after the cap, not the total number of matches.
    return HistoryResult(groupSearchResults(events), events.size)
  }

  private fun findById(ownerWid: String, scope: String, id: String): AssistantEvent? {
    database.readableDatabase.query(
      "assistant_events",
      EVENT_COLUMNS,
      "owner_wid = ? AND device_scope = ? AND id = ?",
      arrayOf(ownerWid, scope, id),
      null,
      null,
      null
    ).use { cursor ->
      return if (cursor.moveToFirst()) cursor.toEvent() else null
    }
  }

  companion object {
    private val CONVERSATION_PATTERN = Regex("""conversation-[a-zA-Z0-9-]{1,100}""")
    /**
     * Only lowercase letters, digits and hyphens are allowed after the prefix, 6 to 80 of them, so
     * "scope-abc" is rejected as too short.
     */
    private val SCOPE_PATTERN = Regex("""scope-[a-z0-9-]{6,80}""")
    /**
     * A single match anywhere in a summary blocks it; the patterns cover labelled passwords,
     * verification codes, card and ID numbers, and sk- or pk- keys of at least 12 characters.
     */
    private val HIGH_RISK_PATTERNS =
      listOf(
        Regex("""密码\s*[:：]?\s*\S+""", RegexOption.IGNORE_CASE),
        Regex("""验证码\s*[:：]?\s*\d{4,8}"""),
        Regex("""\b(?:sk|pk)-[a-z0-9_-]{12,}\b""", RegexOption.IGNORE_CASE),
        Regex("""(?:银行卡|卡号)\s*[:：]?\s*\d{12,19}"""),
        Regex("""(?:身份证|证件号)\s*[:：]?\s*[0-9x]{15,18}""", RegexOption.IGNORE_CASE)
      )
    /**
     * The order of these columns must match the fixed indices read in toEvent.
     */
    private val EVENT_COLUMNS =
      arrayOf(
        "id",
        "conversation_id",
        "device_scope",
        "occurred_at",
        "local_date",
        "event_type",
        "role",
        "summary",
        "status",
        "action_type",
        "source",
        "business_route",
        "payload_json",
        "idempotency_key",
        "owner_wid"
      )
    private val LOCAL_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)

    fun filterByScope(events: List<AssistantEvent>, scope: String): List<AssistantEvent> =
      events.filter { it.deviceScope == scope }

    fun filterByOwnerAndScope(events: List<AssistantEvent>, ownerWid: String, scope: String): List<AssistantEvent> =
      events.filter { it.ownerWid == ownerWid && it.deviceScope == scope }

    /**
     * Converts an ISO instant to a yyyy-MM-dd date in the named zone; an unparseable instant or
     * unknown zone id throws.
     */
    fun localDate(occurredAt: String, zone: String): String =
      Instant.parse(occurredAt).atZone(ZoneId.of(zone)).format(LOCAL_DATE_FORMATTER)

    fun sortForDay(events: List<AssistantEvent>): List<AssistantEvent> =
      events.sortedBy { it.occurredAt }

    /**
     * Dates are sorted as text, which equals calendar order for yyyy-MM-dd, giving newest day
     * first with events oldest first inside each day.
     */
    fun groupSearchResults(events: List<AssistantEvent>): List<HistoryGroup> =
      events
        .groupBy { it.localDate }
        .toList()
        .sortedByDescending { it.first }
        .map { (date, dayEvents) -> HistoryGroup(date, sortForDay(dayEvents)) }

    fun validateSummary(summary: String): SummaryValidation =
      if (HIGH_RISK_PATTERNS.any { it.containsMatchIn(summary) }) {
        SummaryValidation(false, "SENSITIVE_INPUT_BLOCKED")
      } else {
        SummaryValidation(true)
      }

    private fun requireValidScope(scope: String) {
      require(SCOPE_PATTERN.matches(scope)) { "device scope invalid" }
    }

    /**
     * A blank owner keeps the plain conversation id as the key.
     */
    private fun conversationStorageId(ownerWid: String, scope: String, conversationId: String): String =
      if (ownerWid.isBlank()) conversationId else "conversation:$ownerWid:$scope:$conversationId"

    /**
     * Reads by position, so any change to EVENT_COLUMNS must be mirrored here.
     */
    private fun Cursor.toEvent(): AssistantEvent =
      AssistantEvent(
        id = getString(0),
        conversationId = getString(1),
        deviceScope = getString(2),
        occurredAt = getString(3),
        localDate = getString(4),
        eventType = getString(5),
        role = getStringOrNull(6),
        summary = getString(7),
        status = getString(8),
        actionType = getStringOrNull(9),
        source = getString(10),
        businessRoute = getStringOrNull(11),
        payloadJson = getString(12),
        idempotencyKey = getStringOrNull(13),
        ownerWid = getString(14)
      )

    /**
     * Used only for the columns that may hold SQL NULL.
     */
    private fun Cursor.getStringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)
  }
}
