/*
 * Exercises the assistant bridge through the launched host: session identity, page and sync event
 * storage, history filters, action drafts, business routes and a database upgrade. Calls go
 * through a helper that parses the string answer as JSON, and failures are read from error.code.
 * Stored events, history and drafts are tied to the signed-in owner WID and the session's device
 * scope, so switching owner hides the earlier owner's data.
 */
package com.fenvirix.xiaodou.mobile.assistant

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.fenvirix.xiaodou.mobile.start.AppHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AssistantBridgeTest {
  private lateinit var host: AppHost

  @Before
  fun setUp() {
    host = AppHost().also { it.launch() }
  }

  /**
   * Passes the argument only when one is given and parses the answer as JSON; a non-string answer
   * would fail the cast.
   */
  private fun call(method: String, arg: String? = null): JSONObject =
    JSONObject(host.call(method, *listOfNotNull(arg).toTypedArray()) as String)

  /**
   * Signs in as the given owner with a minimal auth payload that has no returnTo.
   */
  private fun signIn(wid: String) = call(
    "onAuthStateChanged",
    JSONObject().put("type", "auth-state-changed").put("version", 1).put("state", "authenticated").put("ownerWid", wid).toString(),
  )

  /**
   * Bridge errors here nest the code under error.code, not under a top-level errorCode.
   */
  private fun code(answer: JSONObject) = answer.getJSONObject("error").getString("code")

  private fun scope() = call("getAssistantSession").getString("deviceScope")

  /**
   * Builds an assistant-sync/v1 event whose messageId is derived from eventId; the default scope
   * is read fresh from the session at call time, so it matches this device.
   */
  private fun sync(eventId: String, content: String, owner: String = "WID-a", scope: String = scope()) =
    call(
      "recordAssistantSyncEvent",
      JSONObject()
        .put("contractVersion", "assistant-sync/v1").put("eventId", eventId).put("ownerWid", owner)
        .put("deviceScope", scope).put("conversationId", "conversation-s").put("messageId", "m-$eventId")
        .put("origin", "workbench").put("role", "user").put("content", content).put("action", "created")
        .put("revision", 1).put("updatedAt", "2026-03-01T12:00:00Z").toString(),
    )

  /**
   * Records a page event in conversation-p at noon UTC on the given day of the month.
   */
  private fun record(summary: String, type: String = "user_message", status: String = "completed", day: String = "01") =
    call(
      "recordAssistantEvent",
      JSONObject().put("eventType", type).put("summary", summary).put("status", status)
        .put("conversationId", "conversation-p").put("occurredAt", "2026-03-${day}T12:00:00Z").toString(),
    )

  private fun history(query: JSONObject): JSONObject = call("queryAssistantHistory", query.toString())

  @Test
  fun sessionKeepsScopeAndConversationAndNamesOwner() {
    val first = call("getAssistantSession")
    // The device scope is scope- followed by six to eighty lowercase letters, digits or dashes.
    assertTrue(Regex("scope-[a-z0-9-]{6,80}").matches(first.getString("deviceScope")))
    assertEquals("", first.getString("ownerWid"))
    // The session lists as many methods as AssistantContract.BRIDGE_METHODS holds.
    assertEquals(AssistantContract.BRIDGE_METHODS.size, first.getJSONArray("methods").length())
    assertTrue(first.getString("conversationId").startsWith("conversation-"))
    // A second call answers identically, so the scope and conversation stay fixed between calls.
    assertEquals(first.toString(), call("getAssistantSession").toString())
    signIn("WID-a")
    record("早上好")
    // With no saved conversation, the owner's latest conversation with events is chosen.
    val owned = call("getAssistantSession")
    assertEquals("WID-a", owned.getString("ownerWid"))
    assertEquals(first.getString("deviceScope"), owned.getString("deviceScope"))
    assertEquals("conversation-p", owned.getString("conversationId"))
  }

  @Test
  fun syncEventIsStoredOnceAndBadOrSensitiveEventsAreRefused() {
    signIn("WID-a")
    // A repeated eventId is not stored twice: the second answer has inserted set to false.
    assertTrue(sync("e1", "提醒我开会").getBoolean("inserted"))
    assertFalse(sync("e1", "提醒我开会").getBoolean("inserted"))
    assertEquals("INVALID_SYNC_EVENT", code(sync("e2", "x", scope = "bad-scope")))
    // Content that looks like a password or a verification code is refused for both sync events
    // and page events.
    assertEquals("SENSITIVE_INPUT_BLOCKED", code(sync("e3", "我的密码: hunter2")))
    assertEquals("SENSITIVE_INPUT_BLOCKED", code(record("验证码 123456")))
    // Only e1 was kept; the duplicate and the refused events add nothing to the history.
    assertEquals(1, history(JSONObject()).getInt("total"))
  }

  @Test
  fun pageEventWithIdempotencyKeyIsStoredOnce() {
    signIn("WID-a")
    // A page event carrying idempotencyKey k1, sent twice below.
    val event = JSONObject().put("eventType", "user_message").put("summary", "喝水").put("idempotencyKey", "k1").toString()
    assertTrue(call("recordAssistantEvent", event).getBoolean("inserted"))
    assertFalse(call("recordAssistantEvent", event).getBoolean("inserted"))
    signIn("WID-b")
    // The same page key under another owner is a different event.
    assertTrue(call("recordAssistantEvent", event).getBoolean("inserted"))
    assertEquals("INVALID_ASSISTANT_EVENT", code(call("recordAssistantEvent", "{\"summary\":\"x\"}")))
  }

  @Test
  fun historyFiltersByOwnerScopeAndQuery() {
    signIn("WID-a")
    record("一号早餐", day = "01")
    record("二号午餐", type = "assistant_message", day = "02")
    record("三号晚餐", status = "failed", day = "03")
    // A sync event under another scope, which the history below must not count.
    sync("other-scope", "别的设备", scope = "scope-otherdevice")
    val all = history(JSONObject())
    // Only this scope's three page events are counted.
    assertEquals(3, all.getInt("total"))
    // Date groups run newest first, so day 03 comes first.
    assertEquals("2026-03-03", all.getJSONArray("groups").getJSONObject(0).getString("date"))
    assertEquals(1, history(JSONObject().put("date", "2026-03-02")).getInt("total"))
    // from and to both include their end days, which here are days 02 and 03.
    assertEquals(2, history(JSONObject().put("from", "2026-03-02").put("to", "2026-03-03")).getInt("total"))
    // search matches text inside the summary.
    assertEquals(1, history(JSONObject().put("search", "晚餐")).getInt("total"))
    assertEquals(1, history(JSONObject().put("types", JSONArray().put("assistant_message"))).getInt("total"))
    assertEquals(1, history(JSONObject().put("statuses", JSONArray().put("failed"))).getInt("total"))
    val limited = history(JSONObject().put("limit", 1))
    // With limit 1, the first event returned is day 01's, even though the unlimited groups start
    // at day 03.
    assertEquals("一号早餐", limited.getJSONArray("groups").getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("summary"))
    assertEquals(0, history(JSONObject().put("conversationId", "conversation-none")).getInt("total"))
    signIn("WID-b")
    // Another owner sees none of WID-a's events on this device.
    assertEquals(0, history(JSONObject()).getInt("total"))
  }

  @Test
  fun onlyConfirmedDraftExecutesAndAnswersItsRoute() {
    signIn("WID-a")
    val draft = call(
      "createAssistantActionDraft",
      JSONObject().put("actionType", "create_goal").put("summary", "新建目标：跑步").put("businessRoute", "#/goals").toString(),
    )
    val draftId = draft.getJSONObject("event").getString("id")
    assertEquals("create_goal", draft.getJSONObject("event").getString("actionType"))
    val action = JSONObject().put("draftId", draftId).toString()
    // A fresh draft cannot run before it is confirmed.
    assertEquals("ACTION_NOT_CONFIRMED", code(call("executeAction", action)))
    assertEquals("confirmed", call("confirmAssistantAction", JSONObject().put("draftId", draftId).put("confirmed", true).toString())
      .getJSONObject("event").getString("status"))
    val executed = call("executeAction", action)
    // Executing answers with the draft's businessRoute and marks its event completed.
    assertEquals("#/goals", executed.getString("route"))
    assertEquals("completed", executed.getJSONObject("event").getString("status"))
    assertEquals("ACTION_DRAFT_NOT_FOUND", code(call("executeAction", "{\"draftId\":\"draft-none\"}")))
    signIn("WID-b")
    // For another owner, the draft is reported as not found rather than as unconfirmed.
    assertEquals("ACTION_DRAFT_NOT_FOUND", code(call("executeAction", action)))
  }

  @Test
  fun cancelledDraftNeverExecutes() {
    signIn("WID-a")
    val draftId = call(
      "createAssistantActionDraft",
      JSONObject().put("actionType", "create_goal").put("summary", "新建目标").toString(),
    ).getJSONObject("event").getString("id")
    call("confirmAssistantAction", JSONObject().put("draftId", draftId).put("confirmed", false).toString())
    // The first decision stands.
    call("confirmAssistantAction", JSONObject().put("draftId", draftId).put("confirmed", true).toString())
    assertEquals("ACTION_NOT_CONFIRMED", code(call("executeAction", JSONObject().put("draftId", draftId).toString())))
  }

  @Test
  fun businessRouteOpensOnlyAllowedRoutes() {
    assertEquals("#/goals/g1", call("openAssistantBusinessRoute", "{\"route\":\"#/goals/g1\"}").getString("route"))
    assertEquals("ROUTE_NOT_ALLOWED", code(call("openAssistantBusinessRoute", "{\"route\":\"#/admin\"}")))
  }

  @Test
  fun versionOneDatabaseUpgradesAndKeepsItsEvents() {
    val context = RuntimeEnvironment.getApplication()
    // The databases folder may not exist yet, so its parent folder is created first.
    val path = context.getDatabasePath("xiaodou_assistant.sqlite").apply { parentFile?.mkdirs() }
    // Writes the version-1 schema by hand, whose tables carry no owner column, plus one legacy
    // event row.
    SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
      db.execSQL("CREATE TABLE conversations (id TEXT PRIMARY KEY, device_scope TEXT NOT NULL, title_summary TEXT NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL)")
      db.execSQL(
        "CREATE TABLE assistant_events (id TEXT PRIMARY KEY, conversation_id TEXT NOT NULL, device_scope TEXT NOT NULL, " +
          "occurred_at TEXT NOT NULL, local_date TEXT NOT NULL, event_type TEXT NOT NULL, role TEXT, summary TEXT NOT NULL, " +
          "status TEXT NOT NULL, action_type TEXT, source TEXT NOT NULL, business_route TEXT, payload_json TEXT NOT NULL, idempotency_key TEXT UNIQUE)",
      )
      db.insert("assistant_events", null, ContentValues().apply {
        put("id", "old-1"); put("conversation_id", "conversation-old"); put("device_scope", "scope-legacy1")
        put("occurred_at", "2026-01-01T12:00:00Z"); put("local_date", "2026-01-01"); put("event_type", "user_message")
        put("summary", "旧记录"); put("status", "completed"); put("source", "workbench"); put("payload_json", "{}")
      })
      // Sets the SQLite user_version to 1; use closes the file before AssistantDatabase opens it.
      db.version = 1
    }
    val store = AssistantStore(AssistantDatabase(context))
    // The legacy row survives the upgrade and is found by its scope alone.
    assertEquals("旧记录", store.queryHistory("scope-legacy1").groups.single().events.single().summary)
    // Asking for an owner excludes the legacy row, which has no owner.
    assertEquals(0, store.queryHistory("scope-legacy1", ownerWid = "WID-a").total)
  }
}
