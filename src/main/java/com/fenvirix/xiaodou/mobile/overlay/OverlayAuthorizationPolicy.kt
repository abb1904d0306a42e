package com.fenvirix.xiaodou.mobile.overlay

object OverlayAuthorizationPolicy {
    fun canStart(authenticated: Boolean, requested: Boolean, permissionGranted: Boolean): Boolean =
        authenticated && requested && permissionGranted
}
