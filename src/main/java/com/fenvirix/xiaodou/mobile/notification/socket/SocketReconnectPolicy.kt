/*
 * Reconnect backoff: attempts map to 1–60 s delays, clamped at both ends, and a successful connect
 * resets the count to zero.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

internal object SocketReconnectPolicy {
    private val delays = longArrayOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 60_000L)

    fun delayMillisForAttempt(attempt: Int): Long =
        delays[attempt.coerceIn(0, delays.lastIndex)]

    fun nextAttempt(previousAttempt: Int, connectedSuccessfully: Boolean): Int =
        if (connectedSuccessfully) 0 else previousAttempt + 1
}
