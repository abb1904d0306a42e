/*
 * Actions a user can take on a reminder, each message listing those it allows.
 */
package com.fenvirix.xiaodou.mobile.reminder

enum class ReminderAction {
    OPEN_DETAIL,
    ACKNOWLEDGE,
    COMPLETE,
    MEDICATION_TAKEN,
    SNOOZE,
    ADD_TO_LOCAL_SCHEDULE,
    SOS_SEEN,
    SOS_CONTACTING,
    OPEN_MESSAGE_CENTER,
}
