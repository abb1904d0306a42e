/*
 * The user's sound and vibration choices. DEFAULT turns both on and fills in values that were
 * never stored.
 */
package com.fenvirix.xiaodou.mobile.reminder

data class AlarmFeedbackSettings(val soundEnabled: Boolean, val vibrationEnabled: Boolean) {
    companion object {
        val DEFAULT = AlarmFeedbackSettings(soundEnabled = true, vibrationEnabled = true)
    }
}
