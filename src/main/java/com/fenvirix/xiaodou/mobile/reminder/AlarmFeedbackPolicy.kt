/*
 * Builds timer alarm feedback by copying both flags from the settings unchanged.
 */
package com.fenvirix.xiaodou.mobile.reminder

object AlarmFeedbackPolicy {
    fun forTimer(settings: AlarmFeedbackSettings): AlarmFeedback =
        AlarmFeedback(settings.soundEnabled, settings.vibrationEnabled)
}
