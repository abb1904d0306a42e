/*
 * Holds the bridge protocol version, the bridge method names and a builder for failure responses.
 */
package com.fenvirix.xiaodou.mobile.assistant

import org.json.JSONObject

object AssistantContract {
  const val BRIDGE_VERSION = 1

  val BRIDGE_METHODS = listOf(
    "getAssistantSession",
    "queryAssistantHistory",
    "recordAssistantSyncEvent",
    "recordAssistantEvent",
    "createAssistantActionDraft",
    "confirmAssistantAction",
    "executeAction",
    "openAssistantBusinessRoute"
  )

  /**
   * Returns a JSON string with ok false and an error object carrying the given code and message.
   */
  fun errorJson(code: String, message: String): String {
    return JSONObject()
      .put("ok", false)
      .put("error", JSONObject().put("code", code).put("message", message))
      .toString()
  }
}
