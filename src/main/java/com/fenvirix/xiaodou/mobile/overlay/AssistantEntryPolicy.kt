package com.fenvirix.xiaodou.mobile.overlay

/**
 * Decides, from the connection state alone, whether the assistant opens
 * the overlay or the workbench.
 */
internal object AssistantEntryPolicy {

    /** Workbench route opened while offline. */
    const val WORKBENCH_OFFLINE_ROUTE = "#/daily"

    fun decide(online: Boolean): AssistantEntry =
        if (online) AssistantEntry.OVERLAY else AssistantEntry.WORKBENCH
}
