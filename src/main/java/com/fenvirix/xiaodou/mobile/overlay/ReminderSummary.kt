/*
 * Condenses reminder texts into a title and a body. Blank entries are dropped, the title counts
 * the rest, and the body joins the first three, adding 等 when more remain.
 */
package com.fenvirix.xiaodou.mobile.overlay

object ReminderSummary {
    fun build(items: List<String>): ReminderSummaryData {
        val clean = items.map { it.trim() }.filter { it.isNotEmpty() }
        if (clean.isEmpty()) return ReminderSummaryData("没有待处理提醒", "")
        val title = "你有 ${clean.size} 条待处理提醒"
        val body = clean.take(3).joinToString("、") + if (clean.size > 3) "等" else ""
        return ReminderSummaryData(title, body)
    }
}
