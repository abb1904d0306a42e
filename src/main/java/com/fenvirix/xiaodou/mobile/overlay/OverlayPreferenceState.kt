package com.fenvirix.xiaodou.mobile.overlay

/**
 * What xiaodou_overlay_state holds: sign-in, the user's overlay request, and whether the ball is hidden.
 */
data class OverlayPreferenceState(
    val authenticated: Boolean,
    val requested: Boolean,
    val reauthRequired: Boolean,
    val returnTo: String,
    val ballHidden: Boolean,
)
