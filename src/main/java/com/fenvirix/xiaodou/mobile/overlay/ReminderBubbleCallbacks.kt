/*
 * Hooks for the host of a reminder bubble: a presentation change, a chosen action and a dismissal
 * from the device.
 */
package com.fenvirix.xiaodou.mobile.overlay

import com.fenvirix.xiaodou.mobile.reminder.ReminderAction
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage

interface ReminderBubbleCallbacks {
    fun onPresentationChanged(message: ReminderMessage)
    fun onAction(message: ReminderMessage, action: ReminderAction): Boolean
    fun onDeviceDismiss(message: ReminderMessage)
}
