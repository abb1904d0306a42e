package com.fenvirix.xiaodou.mobile.overlay

/**
 * Ball position after snapping to a screen edge.
 */
data class SnapPoint(
    val x: Int,
    val y: Int,
)
