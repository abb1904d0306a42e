/*
 * Checks of the floating ball's rules, each object called directly without Android: press and drag
 * detection, edge snapping, the single or double tap decision, quick-message feedback parsing, and
 * when the guard service is restored.
 */
package com.fenvirix.xiaodou.mobile.overlay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OverlayBallRulesTest {
    @Test
    fun pressSumsAxesAndLiftPastThresholdAfterLongPressIsDrag() {
        val detector = PressGestureDetector(longPressMillis = 500, moveThreshold = 6f)
        detector.onDown(0, 0f, 0f)
        // Moving to (3, 4) already counts, since |3| + |4| = 7 passes the threshold of 6 where the
        // straight distance of 5 would not.
        assertTrue(detector.onMove(10, 3f, 4f))
        assertEquals(PressRelease.DRAG, detector.onUp(20, 3f, 4f))

        detector.onDown(100, 0f, 0f)
        // The timeout at 600 comes 500 ms after the down at 100; a second timeout for the same
        // press reports false.
        assertTrue(detector.onLongPressTimeout(600))
        assertFalse(detector.onLongPressTimeout(700))
        assertEquals(PressRelease.DRAG, detector.onUp(800, 10f, 0f))
        assertEquals(PressRelease.CANCELLED, detector.onUp(900, 0f, 0f))
    }

    @Test
    fun snapGoesByBallCentreAndKeepsBallBetweenInsets() {
        // At x 500 the centre of a 120-wide ball is 560, past half of 1080, so it snaps right to
        // 1080 − 120 = 960; at x 419 the centre 479 stays left and y −40 rises to the top inset
        // 50.
        assertEquals(SnapPoint(960, 300), SnapCalculator.snap(500, 300, 1080, 1920, 120, 50, 80))
        assertEquals(SnapPoint(0, 50), SnapCalculator.snap(419, -40, 1080, 1920, 120, 50, 80))
        // A far y stops at 1920 − 120 − 80 = 1720.
        assertEquals(1720, SnapCalculator.snap(0, 5000, 1080, 1920, 120, 50, 80).y)
    }

    @Test
    fun singleTapWaitsForWindowAndUnreadBeatsAssistantReuse() {
        val policy = OverlayTapPolicy(doubleTapWindowMillis = 350, assistantReuseWindowMillis = 1_000)
        policy.rememberAssistantEntry(0)
        assertEquals(OverlayTapAction.WAIT_FOR_SINGLE, policy.onTap(100))
        assertNull(policy.consumePendingSingle(449))
        // Exactly 350 ms after the tap the single tap is released, and unread messages win
        // although the assistant entry at 0 is inside its 1 000 ms reuse window.
        assertEquals(OverlayTapAction.SHOW_UNREAD_MESSAGES, policy.consumePendingSingle(450, hasUnreadMessages = true))
        policy.onTap(500)
        assertEquals(OverlayTapAction.SHOW_ASSISTANT, policy.consumePendingSingle(900))
        policy.onTap(2_000)
        // At 2 400 the entry at 0 is past that window, so the menu shows.
        assertEquals(OverlayTapAction.SHOW_MENU, policy.consumePendingSingle(2_400))
        assertEquals(OverlayTapAction.WAIT_FOR_SINGLE, policy.onTap(2_500))
        // Taps 350 ms apart count as a double tap and open the assistant at once.
        assertEquals(OverlayTapAction.SHOW_ASSISTANT, policy.onTap(2_850))
    }

    @Test
    fun onlyTrimmedSentIsSuccessAndReportedKeyIsNormalised() {
        assertEquals(QuickMessageOutcome.SENT, QuickMessageFeedbackPolicy.outcomeOf(" Sent ", ""))
        assertEquals(QuickMessageOutcome.FAILED, QuickMessageFeedbackPolicy.outcomeOf("ok", "sent"))
        assertNull(QuickMessageFeedbackPolicy.reasonOf("  "))
        // The expectations fit only the reported key being trimmed and lower-cased before an exact
        // comparison, so a capitalised pending key never matches.
        assertTrue(QuickMessageFeedbackPolicy.matchesPendingKey("sos", " SOS "))
        assertFalse(QuickMessageFeedbackPolicy.matchesPendingKey("SOS", "sos"))
    }

    @Test
    fun guardIsNotRestoredWhileRunning() {
        assertTrue(GuardRestorePolicy.shouldRestore(true, true, true, serviceRunning = false))
        assertFalse(GuardRestorePolicy.shouldRestore(true, true, true, serviceRunning = true))
        assertFalse(GuardRestorePolicy.shouldRestore(true, true, permissionGranted = false, serviceRunning = false))
    }
}
