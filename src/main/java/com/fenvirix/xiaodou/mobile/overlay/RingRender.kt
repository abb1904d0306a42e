/*
 * Six ways a ring can be drawn: none, animated, or static double.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class RingRender {
    NONE,
    ANIMATED_AMBER,
    ANIMATED_RED,
    ANIMATED_RED_DOUBLE,
    STATIC_AMBER_DOUBLE,
    STATIC_RED_DOUBLE
}
