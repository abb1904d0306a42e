/*
 * Holds how a reminder is presented: duration, ring mode, repeat interval and halo.
 */
package com.fenvirix.xiaodou.mobile.reminder

data class PriorityPresentation(val durationMs: Long?, val ringMode: RingMode, val repeatIntervalMs: Long?, val showHalo: Boolean)
