/*
 * Criteria for a history lookup; each filter defaults to null or empty, and limit defaults to 100.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class HistoryQuery(
    val conversationId: String? = null,
    val date: String? = null,
    val from: String? = null,
    val to: String? = null,
    val search: String = "",
    val types: List<String> = emptyList(),
    val statuses: List<String> = emptyList(),
    val limit: Int = 100
)
