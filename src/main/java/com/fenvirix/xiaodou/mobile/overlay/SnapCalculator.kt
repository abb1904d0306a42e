/*
 * Snaps a ball-sized item to the nearer side edge and clamps its y between the top and bottom
 * margins.
 */
package com.fenvirix.xiaodou.mobile.overlay

object SnapCalculator {
    fun snap(x: Int, y: Int, width: Int, height: Int, ball: Int, top: Int, bottom: Int): SnapPoint {
        val safeWidth = width.coerceAtLeast(ball)
        val safeHeight = height.coerceAtLeast(ball + top + bottom)
        // Compares the ball's center with mid-width: for width 1080 and ball 120, x 400 gives a
        // center of 460, which snaps left to 0.
        val nextX = if (x + ball / 2 < safeWidth / 2) 0 else safeWidth - ball
        // The floor at top keeps the coerceIn range valid, because coerceIn throws when its
        // minimum exceeds its maximum.
        val maxY = (safeHeight - bottom - ball).coerceAtLeast(top)
        return SnapPoint(nextX, y.coerceIn(top, maxY))
    }
}
