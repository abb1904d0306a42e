/*
 * Holds the result of NativeAuthState.apply: the next snapshot, an overlay-hide flag and the
 * event's return route.
 */
package com.fenvirix.xiaodou.mobile.auth

internal data class NativeAuthDecision(
    val next: NativeAuthSnapshot,
    val hideActiveOverlay: Boolean,
    val returnTo: String,
)
