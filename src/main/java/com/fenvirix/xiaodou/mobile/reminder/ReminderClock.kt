package com.fenvirix.xiaodou.mobile.reminder

fun interface ReminderClock {
    fun nowMillis(): Long
}
