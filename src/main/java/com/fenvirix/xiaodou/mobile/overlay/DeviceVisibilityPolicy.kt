package com.fenvirix.xiaodou.mobile.overlay

object DeviceVisibilityPolicy {
    fun route(
        locked: Boolean,
        overlayAvailable: Boolean,
        expired: Boolean,
    ): ReminderDisplayRoute = when {
        // Expiry outranks lock state. Only unexpired reminders on an unlocked device with the
        // overlay available become overlays.
        expired -> ReminderDisplayRoute.MESSAGE_CENTER_ONLY
        locked || !overlayAvailable -> ReminderDisplayRoute.SYSTEM_NOTIFICATION
        else -> ReminderDisplayRoute.OVERLAY
    }
}
