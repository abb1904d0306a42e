package com.fenvirix.xiaodou.mobile.notification.socket

/**
 * Pure ownership decision: the native layer holds the socket only when the page supports it and
 * either a usable session or a self-minted ticket is available.
 */
object NativeSocketChannelPolicy {
    fun decide(
        capabilitySupported: Boolean,
        sessionUsable: Boolean,
        selfMintAvailable: Boolean,
    ): NativeSocketChannel =
        if (capabilitySupported && (sessionUsable || selfMintAvailable)) {
            NativeSocketChannel.NATIVE
        } else {
            NativeSocketChannel.PAGE
        }
}
