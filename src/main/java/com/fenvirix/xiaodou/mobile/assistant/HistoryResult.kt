/*
 * Pairs a list of history groups with an integer total.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class HistoryResult(
    val groups: List<HistoryGroup>,
    val total: Int,
)
