/*
 * Holds one assistant_events row in memory, field for field. ownerWid has a default so callers may
 * leave it out.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class AssistantEvent(
  val id: String,
  val conversationId: String,
  val deviceScope: String,
  val occurredAt: String,
  val localDate: String,
  val eventType: String,
  val role: String?,
  val summary: String,
  val status: String,
  val actionType: String?,
  val source: String,
  val businessRoute: String?,
  val payloadJson: String,
  val idempotencyKey: String?,
  val ownerWid: String = ""
)
