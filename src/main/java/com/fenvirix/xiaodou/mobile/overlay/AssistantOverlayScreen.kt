/*
 * Screen size and margins that overlay frames are clamped within.
 */
package com.fenvirix.xiaodou.mobile.overlay

data class AssistantOverlayScreen(
    val width: Int,
    val height: Int,
    val inset: Int,
    val top: Int,
    val bottom: Int,
)
