/*
 * Checks the pure rules behind the native socket. The ticket contract reads the ticket endpoint's
 * JSON and maps URLs to WebSocket form. The channel policy chooses page or native. The reconnect
 * policy sets the backoff. The session parser sets expiry. None of it touches the network.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeSocketRulesTest {
    @Test
    fun ticketContractReadsTheCsrfTokenAndTheTicket() {
        // The token is trimmed, and the answer is null whenever ok is false.
        assertEquals("t1", NativeSocketTicketContract.csrfToken("""{"ok":true,"data":{"csrfToken":" t1 "}}"""))
        assertNull(NativeSocketTicketContract.csrfToken("""{"ok":false,"data":{"csrfToken":"t1"}}"""))
        val session = NativeSocketTicketContract.session(
            """{"ok":true,"data":{"ticket":"tk","websocketBaseUrl":"https://h.example/","websocketPath":"/ws?a=1","expiresAt":"2030-01-01T00:00:00Z","wid":"WID-1"}}""",
        )!!
        // The https base becomes wss and gets the path and query appended. expiresAt becomes epoch
        // milliseconds, and wid is kept. Without a ticket or base the session is null.
        assertEquals(NativeSocketSession("wss://h.example/ws?a=1", "tk", 1_893_456_000_000L, "WID-1"), session)
        assertNull(NativeSocketTicketContract.session("""{"ok":true,"data":{"websocketPath":"/ws"}}"""))
    }

    @Test
    fun websocketUrlMapsHttpSchemesAndNeedsABaseForAPath() {
        // http maps to ws, https to wss, and ws passes unchanged. A bare path needs a base. Any
        // other scheme yields null. originOf keeps a non-default port and drops path and query.
        assertEquals("ws://h.example:8080/ws", NativeSocketTicketContract.websocketUrl("ws", "http://h.example:8080"))
        assertEquals("ws://h.example/ws", NativeSocketTicketContract.websocketUrl("ws://h.example/ws", null))
        assertEquals("wss://h.example/ws", NativeSocketTicketContract.websocketUrl("https://h.example/ws", null))
        assertNull(NativeSocketTicketContract.websocketUrl("/ws", null))
        assertNull(NativeSocketTicketContract.websocketUrl("ftp://h.example/ws", null))
        assertEquals("https://h.example:8443", NativeSocketTicketContract.originOf("https://h.example:8443/app/?x=1"))
    }

    @Test
    fun nativeChannelNeedsTheCapabilityAndASessionOrSelfMint() {
        // NATIVE requires the first flag and at least one of the other two flags. Otherwise the
        // result is PAGE.
        assertEquals(NativeSocketChannel.PAGE, NativeSocketChannelPolicy.decide(false, true, true))
        assertEquals(NativeSocketChannel.PAGE, NativeSocketChannelPolicy.decide(true, false, false))
        assertEquals(NativeSocketChannel.NATIVE, NativeSocketChannelPolicy.decide(true, true, false))
        assertEquals(NativeSocketChannel.NATIVE, NativeSocketChannelPolicy.decide(true, false, true))
    }

    @Test
    fun reconnectBackoffGrowsCapsAndResetsOnConnect() {
        val delays = (0..20).map(SocketReconnectPolicy::delayMillisForAttempt)
        // Delays start above zero, never shrink, and are capped by attempt 19. A failure advances
        // the attempt, 2 to 3, and a successful connect resets it to 0.
        assertTrue(delays.first() > 0 && delays.zipWithNext().all { (a, b) -> b >= a })
        assertEquals(delays[19], delays[20])
        assertEquals(3, SocketReconnectPolicy.nextAttempt(2, connectedSuccessfully = false))
        assertEquals(0, SocketReconnectPolicy.nextAttempt(5, connectedSuccessfully = true))
    }

    @Test
    fun sessionExpiresOnlyWithAPastExpiry() {
        val session = NativeSocketSession.parse(
            """{"contract":"notification/v2-rc.1","endpoint":"ws://127.0.0.1:9/ws","token":"t","expiresAt":"2030-01-01T00:00:00Z"}""",
        )!!
        // Expiry is checked one millisecond either side of the parsed instant.
        assertFalse(session.isExpired(nowMillis = 1_893_455_999_999L))
        assertTrue(session.isExpired(nowMillis = 1_893_456_000_001L))
        // An expiry of 0 never expires, even at Long.MAX_VALUE. A session lacking expiresAt and
        // pointing at an https endpoint does not parse.
        assertFalse(session.copy(expiresAtMillis = 0L).isExpired(nowMillis = Long.MAX_VALUE))
        assertNull(NativeSocketSession.parse("""{"contract":"notification/v2-rc.1","endpoint":"https://h/ws","token":"t"}"""))
    }
}
