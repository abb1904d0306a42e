/*
 * Says whether an alarm should play a sound and whether it should vibrate.
 */
package com.fenvirix.xiaodou.mobile.reminder

data class AlarmFeedback(val sound: Boolean, val vibration: Boolean)
