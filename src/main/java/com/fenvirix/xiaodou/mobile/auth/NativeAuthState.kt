/*
 * Turns versioned JSON auth messages into NativeAuthEvent values and folds each event into a
 * NativeAuthSnapshot. parse rejects a wrong type, version or state, or a malformed owner WID, by
 * returning a failed Result; apply then picks the next snapshot and overlay action from the
 * status.
 */
package com.fenvirix.xiaodou.mobile.auth

import org.json.JSONObject

internal object NativeAuthState {
    private const val EVENT_TYPE = "auth-state-changed"
    private const val VERSION = 1
    /**
     * Allows a query string but not a fragment: "#/goals/abc?x=1" matches, while "#/goals/a/b"
     * does not.
     */
    private val ALLOWED_RETURN_ROUTE = Regex(
        "^#/(?:daily|goals(?:/[^/?#]+)?|reading-fitness(?:/[^/?#]+)?|schedule|health|finance|meals|important-notes|messages|redbean-circle)(?:\\?[^#]*)?$",
    )
    /**
     * matches() tests the whole string, so it needs "WID-" followed by 1–96 allowed characters.
     */
    private val WID_PATTERN = Regex("WID-[A-Za-z0-9_-]{1,96}")

    /**
     * runCatching turns JSON syntax errors and require/error failures into Result.failure instead
     * of throwing.
     */
    fun parse(raw: String): Result<NativeAuthEvent> = runCatching {
        val json = JSONObject(raw)
        require(json.optString("type") == EVENT_TYPE)
        // A missing version reads as -1, so the check fails.
        require(json.optInt("version", -1) == VERSION)
        val status = when (json.optString("state")) {
            "authenticated" -> NativeAuthStatus.AUTHENTICATED
            "refreshing" -> NativeAuthStatus.REFRESHING
            "offline" -> NativeAuthStatus.OFFLINE
            "reauth_required" -> NativeAuthStatus.REAUTH_REQUIRED
            else -> error("unsupported auth state")
        }
        // Falls back to the legacy "wid" key; a blank value means no owner.
        val ownerWid = json.optString("ownerWid", json.optString("wid"))
            .trim()
            .takeIf { it.isNotBlank() }
            ?.also { require(WID_PATTERN.matches(it)) { "invalid owner WID" } }
        NativeAuthEvent(
            status = status,
            reason = json.optString("reason").trim(),
            returnTo = sanitizeReturnTo(json.optString("returnTo")),
            ownerWid = ownerWid,
        )
    }

    /**
     * overlayRequested is always carried over unchanged, and returnTo is passed through as given.
     */
    fun apply(current: NativeAuthSnapshot, event: NativeAuthEvent): NativeAuthDecision {
        return when (event.status) {
            NativeAuthStatus.AUTHENTICATED -> NativeAuthDecision(
                next = current.copy(authenticated = true),
                hideActiveOverlay = false,
                returnTo = event.returnTo,
            )
            // Refreshing and offline states keep the current snapshot as it is.
            NativeAuthStatus.REFRESHING,
            NativeAuthStatus.OFFLINE -> NativeAuthDecision(
                next = current,
                hideActiveOverlay = false,
                returnTo = event.returnTo,
            )
            // Clears authentication and asks for the active overlay to be hidden.
            NativeAuthStatus.REAUTH_REQUIRED -> NativeAuthDecision(
                next = current.copy(authenticated = false),
                hideActiveOverlay = true,
                returnTo = event.returnTo,
            )
        }
    }

    // Plain paths become hash routes; anything outside the allowed routes falls back to the daily view.
    fun sanitizeReturnTo(value: String): String {
        val route = value.trim().let { raw ->
            if (raw.startsWith('/')) {
                "#$raw"
            } else {
                raw
            }
        }
        // "/schedule" becomes "#/schedule" and passes; "/admin" becomes "#/admin", fails, and
        // yields "#/daily".
        return route.takeIf(::isAllowedReturnTo) ?: "#/daily"
    }

    fun isAllowedReturnTo(value: String): Boolean {
        return ALLOWED_RETURN_ROUTE.matches(value.trim())
    }
}
