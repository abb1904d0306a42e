/*
 * Checks of the overlay's placement and text rules without Android: where a reminder bubble opens
 * relative to the ball, how reminder times are labelled, how pending titles are summarised, how
 * the compact assistant frame resizes and avoids the keyboard, how its URL is built, and how
 * reminder fixtures are presented.
 */
package com.fenvirix.xiaodou.mobile.overlay

import com.fenvirix.xiaodou.mobile.reminder.FixtureReminderFactory
import com.fenvirix.xiaodou.mobile.reminder.ReminderPresentationPolicy
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class OverlaySurfaceRulesTest {
    @Test
    fun bubbleOpensAwayFromTheBallAndStaysInsideTheInsets() {
        // The two ball positions expect opposite expansions, LEFT and UP in the first, RIGHT and
        // DOWN in the second.
        assertEquals(
            BubblePlacementResult(600, 1100, HorizontalExpansion.LEFT, VerticalExpansion.UP),
            BubblePlacement.calculate(1080, 2000, 0, 80, 0, 100, 980, 1400, 100, 300, 400, 80),
        )
        assertEquals(
            BubblePlacementResult(120, 80, HorizontalExpansion.RIGHT, VerticalExpansion.DOWN),
            BubblePlacement.calculate(1080, 2000, 40, 60, 0, 0, 0, 0, 100, 300, 400, 20),
        )
        assertEquals(StandaloneBubblePlacement(16, 56), BubblePlacement.standaloneTop(300, TopReminderInsetPolicy.y(24, 32, 8), 400, 16))
    }

    @Test
    fun timeLabelWidensWithDistance() {
        val zone = ZoneId.of("Asia/Shanghai")
        val now = 1_767_232_800_000L // 2026-01-01 10:00 in Shanghai
        // Two days ahead in the same year shows month and day without the year; 11 hours back
        // falls in the previous year, so the year is written out, and a time of 0 gives no label.
        assertEquals("01-03 10:00", ReminderTimeLabel.format(now + 2 * 86_400_000L, now, zone))
        assertEquals("2025-12-31 23:00", ReminderTimeLabel.format(now - 11 * 3_600_000, now, zone))
        assertEquals("", ReminderTimeLabel.format(0, now, zone))
    }

    @Test
    fun summaryCountsEveryTitleAndListsThree() {
        // All four non-blank titles are counted, but only the first three are listed, joined by 、
        // and followed by 等; only blank titles change the wording and leave the list empty.
        assertEquals(ReminderSummaryData("你有 4 条待处理提醒", "a、b、c等"), ReminderSummary.build(listOf("a", " ", "b", "c", "d ")))
        assertEquals(ReminderSummaryData("没有待处理提醒", ""), ReminderSummary.build(listOf(" ")))
    }

    @Test
    fun assistantFrameGrowsWithinTheScreenAndLiftsAboveTheKeyboard() {
        val screen = AssistantOverlayScreen(1080, 2000, 32, 100, 100)
        val frame = AssistantOverlayFrame(AssistantOverlayPosition(500, 1200), AssistantOverlaySize(500, 600))
        val minimum = AssistantOverlaySize(300, 400)
        // The corner is dragged to 900, 900, but the width stops at 1080 − 500 − 32 = 548 and the
        // height at 2000 − 1200 − 100 = 700, while the position stays.
        assertEquals(
            AssistantOverlayFrame(AssistantOverlayPosition(500, 1200), AssistantOverlaySize(548, 700)),
            AssistantOverlayGeometry.resizeFromCorner(frame, 900, 900, AssistantOverlayAnchor.RIGHT, screen, minimum),
        )
        // With 1500 the frame, whose bottom edge is at 1200 + 600 = 1800, moves up; with 1900,
        // below that edge, it comes back unchanged.
        assertEquals(AssistantOverlayPosition(500, 884), AssistantOverlayGeometry.avoidKeyboard(frame, 1500, screen).position)
        assertEquals(frame, AssistantOverlayGeometry.avoidKeyboard(frame, 1900, screen))
    }

    @Test
    fun compactUrlReplacesSurfaceAndAnchorAndRefusesOtherHosts() {
        // The old surface and anchor parameters are dropped and appended afresh after build=1,
        // with the anchor taken from the argument, and the #/daily fragment is kept.
        assertEquals(
            "https://preview.workbench.example/mobile-workbench/?build=1&surface=assistant-overlay&anchor=left#/daily",
            AssistantOverlayPolicy.compactUrl(
                "https://preview.workbench.example/mobile-workbench/?surface=pwa&build=1&anchor=right#/daily",
                AssistantOverlayAnchor.LEFT,
            ),
        )
        // Any other host fails with IllegalArgumentException; the call also works without an
        // anchor argument.
        assertEquals(
            IllegalArgumentException::class.java,
            runCatching { AssistantOverlayPolicy.compactUrl("https://evil.example/") }.exceptionOrNull()?.javaClass,
        )
    }

    @Test
    fun importantHasNoButtonsTimerLastsHalfAMinuteRepeatedSummaryDrops() {
        // The !! fails the test at once if a name has no fixture.
        val fixture = { name: String -> FixtureReminderFactory.create(name, 1)!! }
        assertEquals(emptyList<Any>(), ReminderPresentationPolicy.actionsFor(fixture("important")))
        assertEquals(30_000L, ReminderPresentationPolicy.durationFor(fixture("focus_now")))
        assertEquals("", ReminderPresentationPolicy.bubbleSummary(fixture("normal").copy(summary = " 开会")))
    }
}
