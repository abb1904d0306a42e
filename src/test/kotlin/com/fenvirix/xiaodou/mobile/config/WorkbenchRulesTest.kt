/*
 * Checks three sets of pure rules without starting Android. RuntimeConfig decides which workbench
 * URLs and origins the app accepts. WorkbenchRouteUrl swaps the hash route of a workbench URL.
 * NativeAuthState turns a page auth message into a new snapshot. Each assertion calls these static
 * helpers directly on literal inputs.
 */
package com.fenvirix.xiaodou.mobile.config

import com.fenvirix.xiaodou.mobile.BuildConfig
import com.fenvirix.xiaodou.mobile.auth.NativeAuthSnapshot
import com.fenvirix.xiaodou.mobile.auth.NativeAuthState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkbenchRulesTest {
    @Test
    fun runtimeConfigAllowsOnlyTheWorkbenchPathsAndOrigins() {
        assertTrue(RuntimeConfig.isAllowed(BuildConfig.WORKBENCH_URL))
        // A private-network dev address passes. Each of these is rejected: plain http on the
        // preview host, another path, an unknown host, a public IP, and a path containing a space.
        assertTrue(RuntimeConfig.isAllowed("http://192.168.1.5:5173/"))
        assertFalse(RuntimeConfig.isAllowed("http://preview.workbench.example/mobile-workbench/"))
        assertFalse(RuntimeConfig.isAllowed("https://preview.workbench.example/other"))
        assertFalse(RuntimeConfig.isAllowed("https://invalid.local/mobile-workbench/"))
        assertFalse(RuntimeConfig.isAllowed("http://8.8.8.8:5173/"))
        assertFalse(RuntimeConfig.isAllowed("https://preview.workbench.example/mobile workbench/"))
        // An explicit :443 and a fragment still count as the same origin as the build URL, but a
        // different host does not.
        assertTrue(
            RuntimeConfig.sameWorkbenchOrigin(
                "https://preview.workbench.example:443/mobile-workbench/#/daily",
                BuildConfig.WORKBENCH_URL,
            ),
        )
        assertFalse(
            RuntimeConfig.sameWorkbenchOrigin("https://evil.example/mobile-workbench/", BuildConfig.WORKBENCH_URL),
        )
    }

    @Test
    fun routeUrlsKeepOneFragment() {
        val base = "https://preview.workbench.example/mobile-workbench/?a=1#/old"
        assertEquals("https://preview.workbench.example/mobile-workbench/?a=1#/tasks", WorkbenchRouteUrl.route(base, "/tasks"))
        // The old fragment is replaced, not appended to. The return target is form-encoded as a
        // query value, so "#/goals/a b" becomes "%23%2Fgoals%2Fa+b".
        assertEquals(
            "https://preview.workbench.example/mobile-workbench/?a=1#/login?returnTo=%23%2Fgoals%2Fa+b",
            WorkbenchRouteUrl.login(base, "#/goals/a b"),
        )
        assertEquals("#/messages", WorkbenchRouteUrl.routeOf("https://x.example/#/messages"))
    }

    @Test
    fun authStateParsesSanitizesAndApplies() {
        // Parsing fails for version 2 and for a malformed ownerWid. A bare "/goals/abc" returnTo
        // gains a leading "#". A disallowed route falls back to "#/daily".
        assertTrue(NativeAuthState.parse("""{"type":"auth-state-changed","version":2,"state":"authenticated"}""").isFailure)
        assertTrue(NativeAuthState.parse("""{"type":"auth-state-changed","version":1,"state":"authenticated","ownerWid":"bad"}""").isFailure)
        val event = NativeAuthState.parse(
            """{"type":"auth-state-changed","version":1,"state":"reauth_required","returnTo":"/goals/abc"}""",
        ).getOrThrow()
        assertEquals("#/goals/abc", event.returnTo)
        assertEquals("#/daily", NativeAuthState.sanitizeReturnTo("#/admin"))
        // A reauth_required event clears authentication but keeps the overlay request, and it asks
        // to hide the overlay now showing.
        val decision = NativeAuthState.apply(NativeAuthSnapshot(authenticated = true, overlayRequested = true), event)
        assertFalse(decision.next.authenticated)
        assertTrue(decision.next.overlayRequested)
        assertTrue(decision.hideActiveOverlay)
    }
}
