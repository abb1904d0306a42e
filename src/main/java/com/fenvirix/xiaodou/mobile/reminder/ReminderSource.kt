/*
 * Lists the origins a reminder can come from.
 */
package com.fenvirix.xiaodou.mobile.reminder

enum class ReminderSource {
    SCHEDULE,
    HEALTH,
    TODO,
    CIRCLE,
    SYSTEM,
    EMERGENCY,
}
