/*
 * Splits overlay taps into single and double taps using timestamps the caller supplies. onTap
 * either records a pending tap or, for a second tap inside the window, returns SHOW_ASSISTANT. The
 * caller must later call consumePendingSingle after the window has passed to resolve a lone tap.
 */
package com.fenvirix.xiaodou.mobile.overlay

class OverlayTapPolicy(
    private val doubleTapWindowMillis: Long = 350,
    private val assistantReuseWindowMillis: Long = 300_000,
) {
    private var pendingTapAt: Long? = null
    private var assistantEntryAt: Long? = null

    fun onTap(atMillis: Long): OverlayTapAction {
        val pending = pendingTapAt
        // Example: a first tap at 1000 and a second at 1300 are 300 ms apart, within 350, so they
        // make a double tap. A time earlier than the pending tap never pairs.
        if (pending != null && atMillis >= pending && atMillis - pending <= doubleTapWindowMillis) {
            pendingTapAt = null
            return OverlayTapAction.SHOW_ASSISTANT
        }
        pendingTapAt = atMillis
        return OverlayTapAction.WAIT_FOR_SINGLE
    }

    fun consumePendingSingle(
        atMillis: Long,
        hasUnreadMessages: Boolean = false,
    ): OverlayTapAction? {
        val pending = pendingTapAt ?: return null
        // Returns null until a full window has passed, so a lone tap is not resolved while a
        // second tap could still arrive.
        if (atMillis < pending || atMillis - pending < doubleTapWindowMillis) return null
        pendingTapAt = null
        if (hasUnreadMessages) return OverlayTapAction.SHOW_UNREAD_MESSAGES
        val assistantAt = assistantEntryAt
        // A single tap reopens the assistant if it was entered within the last 300000 ms.
        // Otherwise the remembered entry is dropped and the menu shows.
        if (assistantAt != null && atMillis >= assistantAt &&
            atMillis - assistantAt <= assistantReuseWindowMillis
        ) {
            return OverlayTapAction.SHOW_ASSISTANT
        }
        assistantEntryAt = null
        return OverlayTapAction.SHOW_MENU
    }

    fun rememberAssistantEntry(atMillis: Long) {
        assistantEntryAt = atMillis
    }

    fun clearAssistantEntry() {
        assistantEntryAt = null
    }

    fun reset() {
        pendingTapAt = null
    }
}
