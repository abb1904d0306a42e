/*
 * Builds the JSON string for a socket state report: a fixed ok flag of true wrapping a data object
 * with capability, connection, ticket source, and the last receive and heartbeat times in
 * milliseconds.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import org.json.JSONObject

object NativeSocketStateReport {
    fun json(
        capabilitySupported: Boolean,
        connected: Boolean,
        ticketSource: String,
        lastReceivedAtMs: Long,
        lastHeartbeatAtMs: Long,
    ): String = JSONObject()
        .put("ok", true)
        .put(
            "data",
            JSONObject()
                .put("capabilitySupported", capabilitySupported)
                .put("connected", connected)
                .put("ticketSource", ticketSource)
                .put("lastReceivedAtMs", lastReceivedAtMs)
                .put("lastHeartbeatAtMs", lastHeartbeatAtMs),
        )
        .toString()
}
