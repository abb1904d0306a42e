/*
 * The top offset is the larger of the status bar and cutout insets plus a gap, never negative; for
 * example, 24, 32 and 8 give 40.
 */
package com.fenvirix.xiaodou.mobile.overlay

object TopReminderInsetPolicy {
    fun y(statusBarInsetPx: Int, displayCutoutInsetPx: Int, extraGapPx: Int): Int =
        (maxOf(statusBarInsetPx, displayCutoutInsetPx) + extraGapPx).coerceAtLeast(0)
}
