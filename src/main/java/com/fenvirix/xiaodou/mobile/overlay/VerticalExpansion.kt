package com.fenvirix.xiaodou.mobile.overlay

/**
 * Direction the bubble opens from the ball; UP on the lower half.
 */
enum class VerticalExpansion {
    UP,
    DOWN,
}
