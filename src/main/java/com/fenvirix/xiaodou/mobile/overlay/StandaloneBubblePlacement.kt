package com.fenvirix.xiaodou.mobile.overlay

/**
 * Top-left of a reminder bubble shown without the ball.
 */
data class StandaloneBubblePlacement(
    val x: Int,
    val y: Int,
)
