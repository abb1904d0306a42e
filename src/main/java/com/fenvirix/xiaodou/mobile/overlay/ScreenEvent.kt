/*
 * Screen transitions that ScreenRestorePolicy uses to decide whether to restore.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class ScreenEvent { SCREEN_OFF, SCREEN_ON, USER_PRESENT }
