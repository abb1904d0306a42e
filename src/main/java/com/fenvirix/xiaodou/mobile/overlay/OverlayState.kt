/*
 * Immutable description of what the overlay ball shows: ring colour, bubble text and whether it
 * pulses, plus factory helpers that set these together for high-risk, warning and technical-error
 * cases.
 */
package com.fenvirix.xiaodou.mobile.overlay

data class OverlayState(
    val ring: RingState,
    val bubbleText: String = "",
    val pulse: Boolean = false,
) {
    companion object {
        fun highRisk(message: String): OverlayState =
            OverlayState(RingState.HIGH_RISK_RED, message, pulse = true)

        fun warning(message: String): OverlayState =
            OverlayState(RingState.WARNING_YELLOW, message)

        fun fromTechnicalError(errorCode: String): OverlayState =
            OverlayState(RingState.NORMAL_GREEN, technicalMessage(errorCode))

        /**
         * Codes not listed fall back to the generic unavailable text, and every technical error
         * keeps the ring green.
         */
        private fun technicalMessage(errorCode: String): String = when (errorCode) {
            "NETWORK_OFFLINE" -> "网络暂不可用"
            "SERVICE_STOPPED" -> "悬浮球服务已停止"
            else -> "服务暂不可用"
        }
    }
}
