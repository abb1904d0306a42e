/*
 * Formats a delivery time relative to now in the given zone. It drops the date when both fall on
 * the same local day, and drops the year when they share a year.
 */
package com.fenvirix.xiaodou.mobile.overlay

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ReminderTimeLabel {
    private val sameDay = DateTimeFormatter.ofPattern("HH:mm")
    private val thisYear = DateTimeFormatter.ofPattern("MM-dd HH:mm")
    private val otherYear = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun format(deliverAtEpochMs: Long, nowEpochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // A zero or negative timestamp means no time, so the label is empty.
        if (deliverAtEpochMs <= 0L) return ""
        val target = Instant.ofEpochMilli(deliverAtEpochMs).atZone(zone)
        val now = Instant.ofEpochMilli(nowEpochMs).atZone(zone)
        return when {
            target.toLocalDate() == now.toLocalDate() -> target.format(sameDay)
            target.year == now.year -> target.format(thisYear)
            else -> target.format(otherYear)
        }
    }
}
