/*
 * Two flags the resolver returns: whether to show a bubble and whether to show a system
 * notification.
 */
package com.fenvirix.xiaodou.mobile.overlay

data class ReminderPresentationPlan(val showBubble: Boolean, val showSystemNotification: Boolean)
