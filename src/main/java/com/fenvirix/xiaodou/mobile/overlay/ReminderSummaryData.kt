package com.fenvirix.xiaodou.mobile.overlay

/**
 * Title and body of the pending-reminder summary.
 */
data class ReminderSummaryData(
    val title: String,
    val body: String,
)
