/*
 * Loads and saves stored reminder state, and schedules or cancels single reminders.
 */
package com.fenvirix.xiaodou.mobile.reminder

interface LocalReminderRepository {
    fun load(): ReminderStoredState
    fun save(state: ReminderStoredState)
    fun schedule(reminder: ReminderMessage)
    fun cancel(reminder: ReminderMessage)
}
