package com.fenvirix.xiaodou.mobile.overlay

object OverlayPreferencePolicy {
    fun showBall(state: OverlayPreferenceState): OverlayPreferenceState =
        state.copy(requested = true, ballHidden = false)

    /**
     * Hiding the ball keeps the guard requested, so the service stays.
     */
    fun hideBall(state: OverlayPreferenceState): OverlayPreferenceState =
        state.copy(ballHidden = true)

    fun stopGuard(state: OverlayPreferenceState): OverlayPreferenceState =
        state.copy(requested = false, ballHidden = false)

    fun logout(): OverlayPreferenceState = OverlayPreferenceState(
        authenticated = false,
        requested = false,
        reauthRequired = false,
        returnTo = "#/daily",
        ballHidden = false,
    )
}
