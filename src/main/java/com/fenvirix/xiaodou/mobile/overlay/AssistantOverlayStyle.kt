/*
 * Holds the overlay's CSS and JavaScript as fixed string properties.
 */
package com.fenvirix.xiaodou.mobile.overlay

object AssistantOverlayStyle {
    val css: String = ""

    val javascript: String = ""
}
