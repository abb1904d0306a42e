/*
 * On each watchdog broadcast, restores the overlay if allowed, then schedules the next alarm
 * regardless.
 */
package com.fenvirix.xiaodou.mobile.overlay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class GuardWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        GuardWatchdog.ensureRunning(context)
        GuardWatchdog.schedule(context)
    }
}
