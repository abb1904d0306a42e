/*
 * Holds socket connection details parsed from a JSON payload. parse rejects payloads with the
 * wrong contract tag, a non-socket endpoint or a blank token, and isExpired checks the parsed
 * expiry against a caller-supplied clock.
 */
package com.fenvirix.xiaodou.mobile.notification.socket

import java.time.Instant
import org.json.JSONObject

data class NativeSocketSession(
    val endpoint: String,
    val token: String,
    val expiresAtMillis: Long,
    val wid: String,
) {
    /**
     * True only for a positive expiry strictly before now: expiry 1000 is still live at now 1000
     * and expired at 1001, while zero or negative never expires.
     */
    fun isExpired(nowMillis: Long): Boolean = expiresAtMillis in 1 until nowMillis

    companion object {
        const val CONTRACT = "notification/v2-rc.1"

        /**
         * Malformed JSON or any failed require yields null instead of throwing.
         */
        fun parse(payloadJson: String): NativeSocketSession? = runCatching {
            val json = JSONObject(payloadJson)
            require(json.optString("contract") == CONTRACT) { "unexpected contract" }
            val endpoint = json.optString("endpoint").trim()
            require(endpoint.startsWith("wss://") || endpoint.startsWith("ws://")) { "endpoint must be a socket url" }
            val token = json.optString("token").trim()
            require(token.isNotEmpty()) { "token required" }
            // A missing or malformed expiry means the session never expires.
            val expiresAtMillis = runCatching {
                Instant.parse(json.optString("expiresAt")).toEpochMilli()
            }.getOrDefault(0L)
            NativeSocketSession(
                endpoint = endpoint,
                token = token,
                expiresAtMillis = expiresAtMillis,
                wid = json.optString("wid").trim(),
            )
        }.getOrNull()
    }
}
