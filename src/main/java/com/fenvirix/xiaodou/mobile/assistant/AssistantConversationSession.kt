/*
 * Picks which conversation id a session should use.
 */
package com.fenvirix.xiaodou.mobile.assistant

object AssistantConversationSession {
  fun select(
    savedConversationId: String?,
    latestExistingConversationId: String?,
    newConversationId: String
  ): String {
    // Null or blank ids fall through, so saved " " with latest "c1" gives "c1", and both absent
    // gives newConversationId.
    return savedConversationId?.takeIf { it.isNotBlank() }
      ?: latestExistingConversationId?.takeIf { it.isNotBlank() }
      ?: newConversationId
  }
}
