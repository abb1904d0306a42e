package com.fenvirix.xiaodou.mobile.assistant

import android.content.Context
import com.fenvirix.xiaodou.mobile.auth.NativeAuthState
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The assistant's half of the XiaodouNative bridge. Every answer is a JSON string; failures go
 * through AssistantContract.errorJson. Events are kept per owner WID and device scope.
 */
class AssistantBridgeService(context: Context) {
  private val store = AssistantStore(AssistantDatabase(context))
  private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
  @Volatile private var currentOwnerWid = ""

  fun setCurrentOwnerWid(wid: String) {
    currentOwnerWid = wid.trim()
  }

  fun getAssistantSession(): String = runCatching {
    val ownerWid = currentOwnerWid
    val scope = deviceScope()
    JSONObject()
      .put("ok", true)
      .put("deviceScope", scope)
      .put("ownerWid", ownerWid)
      .put("bridgeVersion", AssistantContract.BRIDGE_VERSION)
      .put("methods", JSONArray(AssistantContract.BRIDGE_METHODS))
      .put("conversationId", currentConversationId(ownerWid, scope))
      .toString()
  }.getOrElse { AssistantContract.errorJson("ASSISTANT_SESSION_FAILED", "助手会话暂不可用") }

  fun queryAssistantHistory(queryJson: String): String {
    val query = runCatching {
      val json = parseObject(queryJson)
      HistoryQuery(
        conversationId = json.text("conversationId"),
        date = json.text("date"),
        from = json.text("from"),
        to = json.text("to"),
        search = json.text("search").orEmpty(),
        types = json.texts("types"),
        statuses = json.texts("statuses"),
        limit = json.optInt("limit", 100),
      )
    }.getOrElse { return AssistantContract.errorJson("INVALID_HISTORY_QUERY", "历史查询参数无效") }
    return runCatching {
      val result = store.queryHistory(deviceScope(), query, currentOwnerWid)
      val groups = JSONArray()
      result.groups.forEach { group ->
        groups.put(JSONObject().put("date", group.date).put("events", JSONArray(group.events.map(::eventJson))))
      }
      JSONObject().put("ok", true).put("groups", groups).put("total", result.total).toString()
    }.getOrElse { AssistantContract.errorJson("HISTORY_QUERY_FAILED", "历史记录读取失败") }
  }

  fun recordAssistantSyncEvent(eventJson: String): String {
    val event = AssistantSyncContract.parse(eventJson).getOrElse {
      return AssistantContract.errorJson("INVALID_SYNC_EVENT", "同步事件无效")
    }
    blockedSummary(event.content)?.let { return it }
    val occurredAt = Instant.parse(event.updatedAt).toString()
    return append(
      AssistantEvent(
        id = event.storageEventId,
        conversationId = event.conversationId,
        deviceScope = event.deviceScope,
        occurredAt = occurredAt,
        localDate = AssistantStore.localDate(occurredAt, ZoneId.systemDefault().id),
        eventType = event.eventType,
        role = event.role,
        summary = event.content,
        status = event.status,
        actionType = null,
        source = event.origin,
        businessRoute = null,
        payloadJson = eventJson,
        idempotencyKey = event.idempotencyKey,
        ownerWid = event.ownerWid,
      ),
    )
  }

  fun recordAssistantEvent(eventJson: String): String {
    val json = runCatching { parseObject(eventJson) }.getOrNull()
    val eventType = json?.text("eventType") ?: json?.text("type")
    val summary = json?.text("summary")
    if (json == null || eventType == null || summary == null) {
      return AssistantContract.errorJson("INVALID_ASSISTANT_EVENT", "助手事件无效")
    }
    blockedSummary(summary)?.let { return it }
    return runCatching {
      newEvent(
        json = json,
        prefix = "event",
        eventType = eventType,
        role = json.text("role"),
        summary = summary,
        status = json.text("status") ?: "completed",
        actionType = json.text("actionType"),
        businessRoute = json.text("businessRoute"),
      )
    }.fold(::append) { AssistantContract.errorJson("INVALID_ASSISTANT_EVENT", "助手事件无效") }
  }

  fun createAssistantActionDraft(draftJson: String): String {
    val json = runCatching { parseObject(draftJson) }.getOrNull()
    val actionType = json?.text("actionType")
    val summary = json?.text("summary")
    if (json == null || actionType == null || summary == null) {
      return AssistantContract.errorJson("INVALID_ACTION_DRAFT", "操作草稿无效")
    }
    blockedSummary(summary)?.let { return it }
    return runCatching {
      newEvent(
        json = json,
        prefix = "draft",
        eventType = DRAFT_TYPE,
        role = "assistant",
        summary = summary,
        status = "pending_confirmation",
        actionType = actionType,
        businessRoute = json.text("businessRoute"),
      )
    }.fold(::append) { AssistantContract.errorJson("INVALID_ACTION_DRAFT", "操作草稿无效") }
  }

  fun confirmAssistantAction(confirmJson: String): String {
    val json = runCatching { parseObject(confirmJson) }.getOrNull()
    if (json == null || !json.has("confirmed")) {
      return AssistantContract.errorJson("INVALID_ACTION_CONFIRMATION", "确认参数无效")
    }
    val draft = findDraft(json) ?: return AssistantContract.errorJson("ACTION_DRAFT_NOT_FOUND", "找不到该操作草稿")
    val status = if (json.optBoolean("confirmed")) "confirmed" else "cancelled"
    return append(linkedEvent(draft, DECISION_SUFFIX, "action_confirmation", status))
  }

  fun executeAction(actionJson: String): String {
    val json = runCatching { parseObject(actionJson) }.getOrNull()
      ?: return AssistantContract.errorJson("INVALID_ACTION", "操作参数无效")
    val draft = findDraft(json) ?: return AssistantContract.errorJson("ACTION_DRAFT_NOT_FOUND", "找不到该操作草稿")
    val decision = store.findEvent(draft.deviceScope, draft.id + DECISION_SUFFIX, draft.ownerWid)
    if (decision?.status != "confirmed") {
      return AssistantContract.errorJson("ACTION_NOT_CONFIRMED", "操作尚未确认")
    }
    return runCatching {
      val result = store.appendEvent(linkedEvent(draft, EXECUTION_SUFFIX, "action_execution", "completed"))
      JSONObject()
        .put("ok", true)
        .put("inserted", result.inserted)
        .put("event", eventJson(result.event))
        .put("route", draft.businessRoute ?: JSONObject.NULL)
        .toString()
    }.getOrElse { AssistantContract.errorJson("ACTION_EXECUTION_FAILED", "操作执行失败") }
  }

  fun openAssistantBusinessRoute(routeJson: String): String {
    val route = runCatching { parseObject(routeJson).text("route") }.getOrNull()
    if (route == null || !NativeAuthState.isAllowedReturnTo(route)) {
      return AssistantContract.errorJson("ROUTE_NOT_ALLOWED", "无法打开该页面")
    }
    return JSONObject().put("ok", true).put("route", route).toString()
  }

  /**
   * The device scope is made once and kept, so history survives restarts.
   */
  @Synchronized
  private fun deviceScope(): String {
    preferences.getString(KEY_DEVICE_SCOPE, null)?.let { return it }
    val scope = "scope-" + UUID.randomUUID().toString()
    preferences.edit().putString(KEY_DEVICE_SCOPE, scope).apply()
    return scope
  }

  @Synchronized
  private fun currentConversationId(ownerWid: String, scope: String): String {
    val key = KEY_CONVERSATION_PREFIX + ownerWid
    val conversationId = AssistantConversationSession.select(
      savedConversationId = preferences.getString(key, null),
      latestExistingConversationId = store.findLatestConversationIdWithEvents(scope, ownerWid),
      newConversationId = "conversation-" + UUID.randomUUID().toString(),
    )
    val conversation = store.getOrCreateConversation(scope, conversationId, ownerWid = ownerWid)
    preferences.edit().putString(key, conversation.id).apply()
    return conversation.id
  }

  /**
   * Builds an event of the current owner and scope. A page idempotency key is qualified by owner
   * and scope, and names the row, so a repeat reads back the stored event.
   */
  private fun newEvent(
    json: JSONObject,
    prefix: String,
    eventType: String,
    role: String?,
    summary: String,
    status: String,
    actionType: String?,
    businessRoute: String?,
  ): AssistantEvent {
    val ownerWid = currentOwnerWid
    val scope = deviceScope()
    val idempotencyKey = json.text("idempotencyKey")?.let { "$ownerWid:$scope:$it" }
    val occurredAt = json.text("occurredAt")?.let { Instant.parse(it) } ?: Instant.now()
    return AssistantEvent(
      id = idempotencyKey?.let { "$prefix:$it" } ?: "$prefix-${UUID.randomUUID()}",
      conversationId = json.text("conversationId") ?: currentConversationId(ownerWid, scope),
      deviceScope = scope,
      occurredAt = occurredAt.toString(),
      localDate = AssistantStore.localDate(occurredAt.toString(), ZoneId.systemDefault().id),
      eventType = eventType,
      role = role,
      summary = summary,
      status = status,
      actionType = actionType,
      source = json.text("source") ?: "workbench",
      businessRoute = businessRoute,
      payloadJson = (json.optJSONObject("payload") ?: JSONObject()).toString(),
      idempotencyKey = idempotencyKey,
      ownerWid = ownerWid,
    )
  }

  /**
   * Confirmation and execution are stored against the draft: their ids and keys derive from the
   * draft's id, so each is stored once and the first decision stands.
   */
  private fun linkedEvent(draft: AssistantEvent, suffix: String, eventType: String, status: String): AssistantEvent {
    val now = Instant.now().toString()
    return draft.copy(
      id = draft.id + suffix,
      occurredAt = now,
      localDate = AssistantStore.localDate(now, ZoneId.systemDefault().id),
      eventType = eventType,
      status = status,
      payloadJson = JSONObject().put("draftId", draft.id).toString(),
      idempotencyKey = "${draft.ownerWid}:${draft.deviceScope}:${draft.id}$suffix",
    )
  }

  /**
   * The page names a draft by the id the bridge answered.
   */
  private fun findDraft(json: JSONObject): AssistantEvent? {
    val draftId = json.text("draftId") ?: return null
    val ownerWid = currentOwnerWid
    val scope = deviceScope()
    return runCatching {
      store.findEvent(scope, draftId, ownerWid)
    }
      .getOrNull()
      ?.takeIf { it.eventType == DRAFT_TYPE }
  }

  private fun append(event: AssistantEvent): String = runCatching {
    val result = store.appendEvent(event)
    JSONObject()
      .put("ok", true)
      .put("inserted", result.inserted)
      .put("event", eventJson(result.event))
      .toString()
  }.getOrElse { AssistantContract.errorJson("ASSISTANT_EVENT_REJECTED", "助手事件未能保存") }

  private fun blockedSummary(summary: String): String? {
    val validation = AssistantStore.validateSummary(summary)
    if (validation.allowed) return null
    return AssistantContract.errorJson(validation.code ?: "SUMMARY_INVALID", "内容含敏感信息，未保存")
  }

  private fun eventJson(event: AssistantEvent): JSONObject =
    JSONObject()
      .put("id", event.id)
      .put("conversationId", event.conversationId)
      .put("ownerWid", event.ownerWid)
      .put("deviceScope", event.deviceScope)
      .put("occurredAt", event.occurredAt)
      .put("localDate", event.localDate)
      .put("eventType", event.eventType)
      .put("role", event.role ?: JSONObject.NULL)
      .put("summary", event.summary)
      .put("status", event.status)
      .put("actionType", event.actionType ?: JSONObject.NULL)
      .put("source", event.source)
      .put("businessRoute", event.businessRoute ?: JSONObject.NULL)

  private fun parseObject(raw: String): JSONObject = if (raw.isBlank()) JSONObject() else JSONObject(raw)

  private fun JSONObject.text(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf(String::isNotBlank)

  private fun JSONObject.texts(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optString(it).trim().takeIf(String::isNotBlank) }
  }

  private companion object {
    const val PREFERENCES_NAME = "xiaodou_assistant_session"
    const val KEY_DEVICE_SCOPE = "device_scope"
    const val KEY_CONVERSATION_PREFIX = "conversation_id:"
    const val DRAFT_TYPE = "action_draft"
    const val DECISION_SUFFIX = ":decision"
    const val EXECUTION_SUFFIX = ":execution"
  }
}
