/*
 * Keeps overlay frames inside the screen's usable area; resizeFromCorner and avoidKeyboard compute
 * a new size or y, and both finish through clampPosition.
 */
package com.fenvirix.xiaodou.mobile.overlay

object AssistantOverlayGeometry {
    fun clampPosition(
        position: AssistantOverlayPosition,
        size: AssistantOverlaySize,
        screen: AssistantOverlayScreen,
    ): AssistantOverlayPosition {
        // A frame too wide for the screen would make maxX fall below inset, so it is raised and x
        // is pinned to the left inset; e.g. width 1080, inset 16 and a frame of 400 allow x from
        // 16 to 664.
        val maxX = (screen.width - screen.inset - size.width).coerceAtLeast(screen.inset)
        val maxY = (screen.height - screen.bottom - size.height).coerceAtLeast(screen.top)
        return AssistantOverlayPosition(
            position.x.coerceIn(screen.inset, maxX),
            position.y.coerceIn(screen.top, maxY),
        )
    }

    fun resizeFromCorner(
        initial: AssistantOverlayFrame,
        deltaX: Int,
        deltaY: Int,
        anchor: AssistantOverlayAnchor,
        screen: AssistantOverlayScreen,
        minimum: AssistantOverlaySize,
    ): AssistantOverlayFrame {
        // Size limits are measured from the current position, so the frame can only grow to the
        // right and down.
        val maxWidth = (screen.width - screen.inset - initial.position.x).coerceAtLeast(minimum.width)
        val maxHeight = (screen.height - screen.bottom - initial.position.y).coerceAtLeast(minimum.height)
        val size = AssistantOverlaySize(
            (initial.size.width + deltaX).coerceIn(minimum.width, maxWidth),
            (initial.size.height + deltaY).coerceIn(minimum.height, maxHeight),
        )
        return AssistantOverlayFrame(clampPosition(initial.position, size, screen), size)
    }

    fun avoidKeyboard(
        frame: AssistantOverlayFrame,
        keyboardTop: Int,
        screen: AssistantOverlayScreen,
    ): AssistantOverlayFrame {
        // Capped at the current y, so the frame can only move up, to end inset/2 above
        // keyboardTop.
        val maxY = (keyboardTop - screen.inset / 2 - frame.size.height).coerceAtMost(frame.position.y)
        return frame.copy(
            position = clampPosition(
                frame.position.copy(y = maxY),
                frame.size,
                screen,
            ),
        )
    }
}
