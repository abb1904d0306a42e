/*
 * The side toward which a bubble opens from the floating ball.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class HorizontalExpansion {
    LEFT,
    RIGHT,
}
