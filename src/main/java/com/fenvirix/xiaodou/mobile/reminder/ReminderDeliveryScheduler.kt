package com.fenvirix.xiaodou.mobile.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * One alarm per reminder at its delivery time. Each reminder's PendingIntent takes its request code
 * from the dedup key, so cancel finds the alarm that schedule set.
 */
object ReminderDeliveryScheduler {
    fun schedule(context: Context, reminder: ReminderMessage) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val operation = pendingIntent(context, reminder, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        // Without the exact-alarm permission the alarm still fires, only less precisely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.deliverAtEpochMs, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.deliverAtEpochMs, operation)
        }
    }

    fun cancel(context: Context, reminder: ReminderMessage) {
        val operation = pendingIntent(context, reminder, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(operation)
        operation.cancel()
    }

    fun reschedule(context: Context, reminders: List<ReminderMessage>) {
        reminders.forEach { schedule(context, it) }
    }

    private fun pendingIntent(context: Context, reminder: ReminderMessage, flags: Int): PendingIntent? {
        // The key also rides in the data, so two keys whose hashes collide still get two alarms.
        val intent = Intent(context, ReminderDeliveryService::class.java)
            .setAction(ReminderDeliveryService.ACTION_DELIVER_DUE)
            .setData(Uri.fromParts("reminder", reminder.dedupKey, null))
        return PendingIntent.getService(
            context,
            reminder.dedupKey.hashCode(),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
