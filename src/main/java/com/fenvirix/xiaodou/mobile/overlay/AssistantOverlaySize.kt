package com.fenvirix.xiaodou.mobile.overlay

/**
 * Width and height of the assistant overlay window, in pixels.
 */
data class AssistantOverlaySize(
    val width: Int,
    val height: Int,
)
