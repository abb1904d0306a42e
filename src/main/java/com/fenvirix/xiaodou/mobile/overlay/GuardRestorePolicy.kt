/*
 * True only when the overlay was requested, authenticated and permitted, and its service is not
 * running.
 */
package com.fenvirix.xiaodou.mobile.overlay

object GuardRestorePolicy {
    fun shouldRestore(
        requested: Boolean,
        authenticated: Boolean,
        permissionGranted: Boolean,
        serviceRunning: Boolean,
    ) = requested && authenticated && permissionGranted && !serviceRunning
}
