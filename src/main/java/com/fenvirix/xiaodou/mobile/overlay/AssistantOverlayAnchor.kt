package com.fenvirix.xiaodou.mobile.overlay

/** Screen edge the assistant overlay is anchored to, with its query value. */
enum class AssistantOverlayAnchor(val queryValue: String) {
    LEFT("left"),
    RIGHT("right")
}
