/*
 * Screen-on restores only when the device is unlocked, user-present always restores, and
 * screen-off never does.
 */
package com.fenvirix.xiaodou.mobile.overlay

object ScreenRestorePolicy {
    fun shouldAttemptRestore(event: ScreenEvent, deviceLocked: Boolean): Boolean =
        when (event) {
            ScreenEvent.SCREEN_ON -> !deviceLocked
            ScreenEvent.USER_PRESENT -> true
            ScreenEvent.SCREEN_OFF -> false
        }
}
