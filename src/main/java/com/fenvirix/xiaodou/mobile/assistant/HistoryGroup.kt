/*
 * Pairs a date label with the assistant events grouped under it.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class HistoryGroup(
    val date: String,
    val events: List<AssistantEvent>
)
