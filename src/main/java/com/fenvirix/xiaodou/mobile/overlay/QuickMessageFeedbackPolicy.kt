/*
 * Interprets quick-message delivery reports: maps a status to an outcome, extracts a non-blank
 * reason and matches report keys.
 */
package com.fenvirix.xiaodou.mobile.overlay

object QuickMessageFeedbackPolicy {
    const val STATUS_SENT = "sent"

    fun outcomeOf(status: String, message: String): QuickMessageOutcome {
        // 只有 sent 才成功，其余一律按失败
        val normalized = status.trim().lowercase()
        return if (normalized == STATUS_SENT) QuickMessageOutcome.SENT
        else QuickMessageOutcome.FAILED
    }

    /**
     * Returns the trimmed text, or null when it is blank.
     */
    fun reasonOf(message: String): String? = message.trim().takeIf(String::isNotEmpty)

    /**
     * Only the reported key is normalized, so pendingKey must already be stored trimmed and
     * lowercase.
     */
    fun matchesPendingKey(pendingKey: String, reportedKey: String): Boolean =
        pendingKey == reportedKey.trim().lowercase()
}
