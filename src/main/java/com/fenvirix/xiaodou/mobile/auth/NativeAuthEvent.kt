/*
 * Holds an auth message validated by NativeAuthState.parse; ownerWid is null when the owner value
 * is absent or blank.
 */
package com.fenvirix.xiaodou.mobile.auth

internal data class NativeAuthEvent(
    val status: NativeAuthStatus,
    val reason: String,
    val returnTo: String,
    val ownerWid: String?,
)
