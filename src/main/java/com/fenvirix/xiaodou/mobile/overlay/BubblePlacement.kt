/*
 * Positions a bubble next to a floating ball. calculate picks its side and direction from which
 * half of the screen holds the ball's center, places the bubble there, then clamps it inside the
 * insets plus margin. standaloneTop centers a bubble just below the top inset.
 */
package com.fenvirix.xiaodou.mobile.overlay

object BubblePlacement {
    fun standaloneTop(screenWidth: Int, insetTop: Int, bubbleWidth: Int, margin: Int) =
        StandaloneBubblePlacement(
            x = ((screenWidth - bubbleWidth) / 2).coerceIn(margin, (screenWidth - bubbleWidth - margin).coerceAtLeast(margin)),
            y = insetTop + margin,
        )

    fun calculate(
        screenWidth: Int,
        screenHeight: Int,
        insetLeft: Int,
        insetTop: Int,
        insetRight: Int,
        insetBottom: Int,
        ballX: Int,
        ballY: Int,
        ballSize: Int,
        bubbleWidth: Int,
        bubbleHeight: Int,
        margin: Int,
    ): BubblePlacementResult {
        // A center exactly at mid-screen counts as the right half. E.g. width 1080, ballX 900 and
        // size 100 give a center of 950, which is at least 540, so the result is LEFT and
        // preferredX is 900 − margin − bubbleWidth.
        val horizontal = if (ballX + ballSize / 2 >= screenWidth / 2)
            HorizontalExpansion.LEFT else HorizontalExpansion.RIGHT
        val vertical = if (ballY + ballSize / 2 >= screenHeight / 2)
            VerticalExpansion.UP else VerticalExpansion.DOWN
        val minimumX = insetLeft + margin
        val maximumX = (screenWidth - insetRight - bubbleWidth - margin).coerceAtLeast(minimumX)
        val minimumY = insetTop + margin
        val maximumY = (screenHeight - insetBottom - bubbleHeight - margin).coerceAtLeast(minimumY)
        val preferredX = if (horizontal == HorizontalExpansion.LEFT) {
            ballX - margin - bubbleWidth
        } else {
            ballX + ballSize + margin
        }
        val preferredY = if (vertical == VerticalExpansion.UP) {
            // Opening upward lines up the bubble's bottom with the ball's bottom.
            ballY + ballSize - bubbleHeight
        } else {
            ballY
        }
        return BubblePlacementResult(
            preferredX.coerceIn(minimumX, maximumX),
            preferredY.coerceIn(minimumY, maximumY),
            horizontal,
            vertical,
        )
    }
}
