/*
 * Quick action presets, of which only SOS needs a countdown, of three seconds.
 */
package com.fenvirix.xiaodou.mobile.reminder

enum class QuickActionPreset(val requiresCountdown: Boolean, val countdownSeconds: Int) {
    SOS(true, 3),
    SAFE(false, 0),
    HOME(false, 0),
}
