/*
 * Four reminder priority levels, each given its presentation by forPriority.
 */
package com.fenvirix.xiaodou.mobile.reminder

enum class ReminderPriority {
    NORMAL,
    IMPORTANT,
    HIGH_RISK,
    SOS,
}
