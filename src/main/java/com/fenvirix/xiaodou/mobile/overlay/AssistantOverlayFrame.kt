/*
 * Pairs an overlay's position with its size as one frame.
 */
package com.fenvirix.xiaodou.mobile.overlay

data class AssistantOverlayFrame(
    val position: AssistantOverlayPosition,
    val size: AssistantOverlaySize,
)
