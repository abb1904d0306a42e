/*
 * Keeps the floating overlay restored through a chain of one-shot wake-up alarms. schedule sets an
 * alarm INTERVAL_MILLIS ahead that broadcasts to GuardWatchdogReceiver, which calls ensureRunning
 * and schedules again. cancel stops the chain by removing the same PendingIntent. ensureRunning
 * combines saved preferences, the overlay permission and the service state through
 * GuardRestorePolicy.
 */
package com.fenvirix.xiaodou.mobile.overlay

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings

object GuardWatchdog {
    const val ACTION_WATCHDOG = "com.fenvirix.xiaodou.mobile.GUARD_WATCHDOG"
    const val INTERVAL_MILLIS = 10 * 60 * 1000L
    private const val REQUEST_CODE = 20_944

    fun schedule(context: Context) {
        val applicationContext = context.applicationContext
        val alarmManager = applicationContext.getSystemService(AlarmManager::class.java) ?: return
        val triggerAt = System.currentTimeMillis() + INTERVAL_MILLIS
        val intent = pendingIntent(applicationContext)
        // The exact alarm call can throw, for example without exact-alarm permission; in that case
        // an inexact alarm is set for the same time.
        runCatching {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                intent,
            )
        }.onFailure {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                intent,
            )
        }
    }

    fun cancel(context: Context) {
        val applicationContext = context.applicationContext
        val alarmManager = applicationContext.getSystemService(AlarmManager::class.java) ?: return
        alarmManager.cancel(pendingIntent(applicationContext))
    }

    fun ensureRunning(context: Context): Boolean {
        val applicationContext = context.applicationContext
        val preferences = applicationContext.getSharedPreferences(
            "xiaodou_overlay_state",
            Context.MODE_PRIVATE,
        )
        val shouldRestore = GuardRestorePolicy.shouldRestore(
            requested = preferences.getBoolean("overlay_requested", false),
            authenticated = preferences.getBoolean("authenticated", false),
            permissionGranted = Settings.canDrawOverlays(applicationContext),
            serviceRunning = FloatingOverlayService.isActive(),
        )
        if (!shouldRestore) return false

        // If starting the service fails, the failure is ignored; the alarm is still rescheduled
        // and true is returned.
        runCatching {
            FloatingOverlayService.show(applicationContext)
        }
        schedule(applicationContext)
        return true
    }

    /**
     * The request code, component and action are the same each time, so one PendingIntent is
     * reused and cancel matches the one schedule set.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, GuardWatchdogReceiver::class.java)
                .setAction(ACTION_WATCHDOG),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
