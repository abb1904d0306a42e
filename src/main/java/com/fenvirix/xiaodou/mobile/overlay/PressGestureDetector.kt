/*
 * Classifies one touch on the overlay ball as a tap, drag or long press from times and coordinates
 * the caller injects. The caller feeds onDown, any onMove calls and onLongPressTimeout checks,
 * then onUp or cancel. onUp reports the result and clears the state for the next press.
 */
package com.fenvirix.xiaodou.mobile.overlay

import kotlin.math.abs

/**
 * 悬浮球触摸手势判定：移动超阈值即拖拽；未移动时，按下达到长按阈值（默认 500ms）即为长按。
 * 纯状态机，时间与坐标由调用方注入。
 */
class PressGestureDetector(
    private val longPressMillis: Long = 500,
    private val moveThreshold: Float,
) {
    private var downAt: Long? = null
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var longPressConsumed = false

    fun onDown(atMillis: Long, x: Float, y: Float) {
        downAt = atMillis
        downX = x
        downY = y
        moved = false
        longPressConsumed = false
    }

    fun onMove(atMillis: Long, x: Float, y: Float): Boolean {
        val pressedAt = downAt ?: return false
        if (atMillis < pressedAt) return false
        // Distance is |dx|+|dy|: with a threshold of 10, dx 6 and dy 5 give 11, which counts as a
        // drag. Once set, moved stays true until reset.
        if (abs(x - downX) + abs(y - downY) >= moveThreshold) {
            moved = true
            longPressConsumed = false
        }
        return moved
    }

    fun onLongPressTimeout(atMillis: Long): Boolean {
        val pressedAt = downAt ?: return false
        // Fires at most once per press, and only if there was no drag and at least longPressMillis
        // have passed since down.
        if (moved || longPressConsumed || atMillis - pressedAt < longPressMillis) return false
        longPressConsumed = true
        return true
    }

    fun onUp(atMillis: Long, x: Float, y: Float): PressRelease {
        if (downAt == null) return PressRelease.CANCELLED
        // Applies the release point as a final move, so a jump just before release still counts as
        // a drag.
        onMove(atMillis, x, y)
        return when {
            // A long press outranks a drag, but any threshold-crossing move clears it, including
            // the release point.
            longPressConsumed -> PressRelease.CONSUMED_LONG_PRESS
            moved -> PressRelease.DRAG
            else -> PressRelease.TAP
        }.also { reset() }
    }

    fun cancel() = reset()

    private fun reset() {
        downAt = null
        moved = false
        longPressConsumed = false
    }
}
