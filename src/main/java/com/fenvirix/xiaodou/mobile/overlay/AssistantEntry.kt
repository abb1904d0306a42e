package com.fenvirix.xiaodou.mobile.overlay

/**
 * Which assistant surface to open.
 */
internal enum class AssistantEntry {
    /** Assistant overlay, chosen while online. */
    OVERLAY,

    /** Workbench assistant, chosen while offline. */
    WORKBENCH
}
