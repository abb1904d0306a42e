/*
 * Callback for delivered reminders; true marks the delivery reported, false leaves it pending.
 */
package com.fenvirix.xiaodou.mobile.reminder

fun interface LocalReminderDeliveryReceipt {
    fun report(message: ReminderMessage, deliveredAtEpochMs: Long): Boolean
}
