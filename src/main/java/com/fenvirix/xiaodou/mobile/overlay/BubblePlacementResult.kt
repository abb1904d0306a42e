/*
 * Where the bubble goes and which way it opens from the ball.
 */
package com.fenvirix.xiaodou.mobile.overlay

data class BubblePlacementResult(
    val x: Int,
    val y: Int,
    val horizontal: HorizontalExpansion,
    val vertical: VerticalExpansion,
)
