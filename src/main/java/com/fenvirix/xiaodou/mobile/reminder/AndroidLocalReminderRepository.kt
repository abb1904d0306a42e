/*
 * Android local reminder repository. It passes state loading and saving to a ReminderStore bound
 * to the account scope, and passes scheduling and cancelling to ReminderDeliveryScheduler using
 * the application context.
 */
package com.fenvirix.xiaodou.mobile.reminder

import android.content.Context

class AndroidLocalReminderRepository(
    context: Context,
    accountScope: String = "authenticated-device",
) : LocalReminderRepository {
    private val appContext = context.applicationContext
    private val store = ReminderStore(appContext, accountScope)

    override fun load(): ReminderStoredState = store.load()

    override fun save(state: ReminderStoredState) = store.save(state)

    override fun schedule(reminder: ReminderMessage) = ReminderDeliveryScheduler.schedule(appContext, reminder)

    override fun cancel(reminder: ReminderMessage) = ReminderDeliveryScheduler.cancel(appContext, reminder)
}
