/*
 * Relays a status, key and message to the single attached handler; attaching replaces any earlier
 * one.
 */
package com.fenvirix.xiaodou.mobile

object QuickMessageResultRelay {
    const val STATUS_SENT = "sent"
    const val STATUS_FAILED = "failed"

    @Volatile
    private var listener: ((String, String, String) -> Unit)? = null

    fun attach(handler: (String, String, String) -> Unit) {
        listener = handler
    }

    fun detach() {
        listener = null
    }

    fun publish(status: String, key: String, message: String) {
        // Results published while no handler is attached are dropped.
        listener?.invoke(status, key, message)
    }
}
