/*
 * Tracks the lifecycle of a native socket connection and renders it as one JSON metrics line.
 * Connection events update timestamps and counters under the instance lock, so callbacks from
 * different threads see consistent values, and line snapshots them together with caller-supplied
 * context. Timestamps come from the injected nowMillis clock, and reset returns every field to
 * zero or empty.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import org.json.JSONObject

class NativeSocketTelemetry(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private var connected = false
    private var connectedAtMillis = 0L
    private var disconnectedAtMillis = 0L
    private var reconnectCount = 0
    private var receivedCount = 0
    private var lastReceivedAtMillis = 0L
    private var lastHeartbeatAtMillis = 0L
    private var lastError = ""

    @Synchronized
    fun onConnected() {
        connected = true
        connectedAtMillis = nowMillis()
        // Connecting counts as a heartbeat, so heartbeat age is measured from the connect time
        // until the first heartbeat or envelope arrives.
        lastHeartbeatAtMillis = connectedAtMillis
        lastError = ""
    }

    @Synchronized
    fun onHeartbeat() {
        lastHeartbeatAtMillis = nowMillis()
    }

    @Synchronized
    fun onDisconnected(reason: String) {
        connected = false
        disconnectedAtMillis = nowMillis()
        // Newlines become spaces and the reason is cut to 96 characters, which keeps lastError a
        // single short value in the metrics line.
        lastError = reason.replace('\n', ' ').take(MAX_REASON_LENGTH)
    }

    @Synchronized
    fun onReconnectScheduled() {
        reconnectCount++
    }

    @Synchronized
    fun onEnvelopeReceived() {
        receivedCount++
        lastReceivedAtMillis = nowMillis()
        // A received envelope also counts as a heartbeat.
        lastHeartbeatAtMillis = lastReceivedAtMillis
    }

    @Synchronized
    fun lastReceivedAtMillis(): Long = lastReceivedAtMillis

    @Synchronized
    fun lastHeartbeatAtMillis(): Long = lastHeartbeatAtMillis

    @Synchronized
    fun reset() {
        connected = false
        connectedAtMillis = 0L
        disconnectedAtMillis = 0L
        reconnectCount = 0
        receivedCount = 0
        lastReceivedAtMillis = 0L
        lastHeartbeatAtMillis = 0L
        lastError = ""
    }

    // atMs reads the clock at render time, so it can differ from the stored event timestamps. The
    // channel is written as its lowercase enum name.
    @Synchronized
    fun line(
        phase: String,
        reason: String,
        channel: NativeSocketChannel,
        capabilitySupported: Boolean,
        queueLength: Int,
        ticketSource: String = "",
    ): String = JSONObject()
        .put("phase", phase)
        .put("reason", reason)
        .put("channel", channel.name.lowercase())
        .put("capabilitySupported", capabilitySupported)
        .put("ticketSource", ticketSource)
        .put("connected", connected)
        .put("connectedAtMs", connectedAtMillis)
        .put("disconnectedAtMs", disconnectedAtMillis)
        .put("reconnectCount", reconnectCount)
        .put("receivedCount", receivedCount)
        .put("lastReceivedAtMs", lastReceivedAtMillis)
        .put("lastHeartbeatAtMs", lastHeartbeatAtMillis)
        .put("queueLength", queueLength)
        .put("lastError", lastError)
        .put("atMs", nowMillis())
        .toString()

    companion object {
        const val MARKER = "native-socket-metrics"
        private const val MAX_REASON_LENGTH = 96
    }
}
