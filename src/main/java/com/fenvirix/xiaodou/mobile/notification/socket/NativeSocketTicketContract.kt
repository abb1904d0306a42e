/*
 * Parses JSON responses for a notification-socket handshake: a CSRF token, an error code and a
 * ticket session whose websocket address becomes ws or wss. Each parser returns null, an empty
 * string or 0 rather than throwing, and csrfToken and session read their payload through dataOf.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

internal object NativeSocketTicketContract {
    const val CSRF_HEADER = "x-csrf-token"
    const val TICKET_PATH = "/api/redbean/v1/notification-ws-tickets"
    const val SESSION_PATH = "/api/session"
    const val TICKET_REQUEST_BODY = """{"version":2}"""

    fun originOf(workbenchUrl: String): String? = runCatching {
        val uri = URI(workbenchUrl.trim())
        val scheme = uri.scheme?.lowercase()?.takeIf { it == "https" || it == "http" }
            ?: return null
        val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.port
        val portSegment = if (port > 0) ":$port" else ""
        "$scheme://$host$portSegment"
    }.getOrNull()

    fun csrfToken(responseJson: String): String? = dataOf(responseJson)
        ?.optString("csrfToken")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    fun errorCode(responseJson: String): String = runCatching {
        JSONObject(responseJson).optString("errorCode").trim()
    }.getOrDefault("")

    /**
     * Null unless a non-blank ticket and a usable websocket URL exist; a missing expiresAt becomes
     * 0 and a missing wid an empty string.
     */
    fun session(responseJson: String, nowMillis: Long = System.currentTimeMillis()): NativeSocketSession? = runCatching {
        val data = dataOf(responseJson) ?: return null
        val ticket = data.optString("ticket").trim()
        if (ticket.isEmpty()) return null
        val websocketUrl = websocketUrl(
            path = data.optString("websocketPath"),
            base = data.optString("websocketBaseUrl")
        ) ?: return null
        NativeSocketSession(
            websocketUrl,
            ticket,
            isoToEpochMillis(data.optString("expiresAt")),
            data.optString("wid").trim()
        )
    }.getOrNull()

    fun websocketUrl(path: String, base: String?): String? {
        val raw = path.trim()
        if (raw.isEmpty()) return null
        val value = when {
            raw.startsWith("ws://") || raw.startsWith("wss://") -> raw
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            base.isNullOrBlank() -> return null
            raw.startsWith("/") -> base.trim().trimEnd('/') + raw
            else -> base.trim().trimEnd('/') + "/" + raw
        }
        return runCatching {
            val uri = URI(value)
            val scheme = when (uri.scheme?.lowercase()) {
                "ws", "wss" -> uri.scheme.lowercase()
                "http" -> "ws"
                "https" -> "wss"
                else -> return null
            }
            // Rebuilds with the mapped scheme, keeping user info, host, port, path and query but
            // dropping any fragment.
            URI(
                scheme,
                uri.userInfo,
                uri.host,
                uri.port,
                uri.path,
                uri.query,
                null
            ).toString()
        }.getOrNull()
    }

    fun isoToEpochMillis(text: String): Long {
        val value = text.trim()
        if (value.isEmpty()) return 0L
        // Tries an offset date-time first, then a bare instant; unparsable text gives 0.
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
            .recoverCatching { Instant.parse(value).toEpochMilli() }
            .getOrDefault(0L)
    }

    private fun dataOf(responseJson: String): JSONObject? = runCatching {
        val root = JSONObject(responseJson)
        // Only an explicit false ok rejects; a missing ok counts as success.
        if (root.has("ok") && !root.optBoolean("ok", true)) return null
        // Falls back to the root object when it holds csrfToken or ticket directly.
        root.optJSONObject("data") ?: root.takeIf { it.has("csrfToken") || it.has("ticket") }
    }.getOrNull()
}
