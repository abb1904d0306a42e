/*
 * Holds the auth and overlay-request flags; apply only ever rewrites authenticated.
 */
package com.fenvirix.xiaodou.mobile.auth

internal data class NativeAuthSnapshot(
    val authenticated: Boolean,
    val overlayRequested: Boolean,
)
