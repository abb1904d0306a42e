/*
 * A tap within thresholdMillis after the stored tap counts as a double tap and clears the stored
 * tap; any other tap becomes the stored tap.
 */
package com.fenvirix.xiaodou.mobile.overlay

class DoubleTapDetector(private val thresholdMillis: Long = 350) {
    private var lastTapAt: Long? = null

    fun registerTap(atMillis: Long): Boolean {
        val previous = lastTapAt
        if (previous != null && atMillis >= previous && atMillis - previous <= thresholdMillis) {
            lastTapAt = null
            return true
        }
        lastTapAt = atMillis
        return false
    }

    fun reset() {
        lastTapAt = null
    }
}
