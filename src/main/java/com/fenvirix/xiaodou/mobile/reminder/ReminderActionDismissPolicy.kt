/*
 * Decides which actions close the bubble: only SOS_SEEN and SOS_CONTACTING.
 */
package com.fenvirix.xiaodou.mobile.reminder

object ReminderActionDismissPolicy {
    fun dismissesBubble(action: ReminderAction): Boolean =
        action == ReminderAction.SOS_CONTACTING || action == ReminderAction.SOS_SEEN
}
