/*
 * Pairs an assistant event with whether appending it inserted a row.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class AppendResult(
  val inserted: Boolean,
  val event: AssistantEvent
)
