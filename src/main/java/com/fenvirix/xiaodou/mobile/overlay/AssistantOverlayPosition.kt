package com.fenvirix.xiaodou.mobile.overlay

/**
 * Top-left of the assistant overlay window, in screen pixels.
 */
data class AssistantOverlayPosition(
    val x: Int,
    val y: Int,
)
