/*
 * Holds at most one action JSON string, first in a pending slot and then, after the first consume,
 * in a delivered slot. consume keeps returning the delivered action and refreshes its timestamp
 * until a read comes later than the retention window. complete or clear empties both slots, and
 * offer replaces both. The clock can be injected through nowMillis.
 */
package com.fenvirix.xiaodou.mobile.notification

/** 等待页面接管的横幅动作队列；回退冷热启动和 complete 前的瞬态都不缺失。 */
class PendingNotificationActionQueue(
    private val retentionMillis: Long = DEFAULT_RETENTION_MILLIS,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private var pending: String? = null
    private var pendingId = ""
    private var delivered: String? = null
    private var deliveredId = ""
    private var deliveredAtMillis = 0L

    fun offer(actionJson: String, notificationId: String = "") {
        val value = actionJson.trim()
        // Blank input is ignored and leaves the current state unchanged.
        if (value.isEmpty()) return
        pending = value
        pendingId = notificationId.trim()
        // A new offer drops the delivered action, so the older one is never replayed.
        delivered = null
        deliveredId = ""
        deliveredAtMillis = 0L
    }

    fun consume(): String? {
        pending?.let {
            pending = null
            delivered = it
            deliveredId = pendingId
            pendingId = ""
            // The first delivery starts the retention window.
            deliveredAtMillis = nowMillis()
            return it
        }
        val repeat = delivered ?: return null
        // With the default 600000 ms, an action delivered at t=0 and read at t=600000 is returned
        // again, but a read at t=600001 clears the queue and gives null.
        if (nowMillis() - deliveredAtMillis > retentionMillis) {
            clear()
            return null
        }
        // Each repeat read moves the window forward.
        deliveredAtMillis = nowMillis()
        return repeat
    }

    fun complete(notificationId: String = ""): Boolean {
        val id = notificationId.trim()
        // An empty id acknowledges whatever is held; otherwise it must equal the id stored with
        // the delivered or pending action.
        val acknowledgesCurrentAction = id.isEmpty()
            || (delivered != null && deliveredId == id)
            || (pending != null && pendingId == id)
        if (!acknowledgesCurrentAction) return false
        // Returns true only if something was actually held, so an empty id on an empty queue gives
        // false.
        val cleared = pending != null || delivered != null
        clear()
        return cleared
    }

    fun clear() {
        pending = null
        pendingId = ""
        delivered = null
        deliveredId = ""
        deliveredAtMillis = 0
    }

    companion object {
        /**
         * Ten minutes.
         */
        const val DEFAULT_RETENTION_MILLIS = 10 * 60_000L
    }
}
