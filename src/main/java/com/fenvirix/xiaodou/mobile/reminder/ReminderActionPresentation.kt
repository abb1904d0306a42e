package com.fenvirix.xiaodou.mobile.reminder

data class ReminderActionPresentation(val action: ReminderAction, val label: String, val isPrimary: Boolean)
