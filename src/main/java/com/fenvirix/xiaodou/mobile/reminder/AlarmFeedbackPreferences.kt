/*
 * Stores the two alarm feedback flags in private shared preferences and reads them back as
 * settings. A flag that was never saved falls back to its default.
 */
package com.fenvirix.xiaodou.mobile.reminder

import android.content.Context

class AlarmFeedbackPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A missing key returns the matching DEFAULT flag, so before the first save both flags are
     * true.
     */
    fun read(): AlarmFeedbackSettings = AlarmFeedbackSettings(
        soundEnabled = preferences.getBoolean(KEY_SOUND_ENABLED, AlarmFeedbackSettings.DEFAULT.soundEnabled),
        vibrationEnabled = preferences.getBoolean(KEY_VIBRATION_ENABLED, AlarmFeedbackSettings.DEFAULT.vibrationEnabled),
    )

    fun save(settings: AlarmFeedbackSettings) {
        // apply() updates the in-memory values at once, so the next read() sees them, but it
        // writes to disk asynchronously.
        preferences.edit()
            .putBoolean(KEY_SOUND_ENABLED, settings.soundEnabled)
            .putBoolean(KEY_VIBRATION_ENABLED, settings.vibrationEnabled)
            .apply()
    }

    companion object {
        /**
         * Renaming the file or the keys would leave values already saved under the old names
         * unread.
         */
        private const val PREFERENCES = "alarm_feedback_preferences"
        private const val KEY_SOUND_ENABLED = "sound_enabled"
        private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    }
}
