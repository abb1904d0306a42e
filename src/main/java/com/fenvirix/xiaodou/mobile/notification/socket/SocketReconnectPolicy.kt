package com.fenvirix.xiaodou.mobile.notification.socket

internal object SocketReconnectPolicy {
    private val delays = longArrayOf()

    fun delayMillisForAttempt(attempt: Int): Long =
        delays[attempt.coerceIn(0, delays.lastIndex)]

    fun nextAttempt(previousAttempt: Int, connectedSuccessfully: Boolean): Int =
        if (connectedSuccessfully) 0 else previousAttempt + 1
}
