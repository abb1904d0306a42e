package com.fenvirix.xiaodou.mobile.start

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import stubs.WorkbenchStub

/**
 * The README's start: launches the app the way Android does and plays the page's part from a calls file
 * (-Dcalls=FILE, default start-calls.txt), saving @shot pictures under -Dshots=DIR (default target/shots).
 * Run only on request (mvn test -Dtest=WorkbenchStart); the workbench stand-in from stubs/ serves the origin.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkbenchStart {
    @Test
    fun start() {
        val calls = File(System.getProperty("calls") ?: "start-calls.txt")
        val shots = File(System.getProperty("shots") ?: "target/shots")
        WorkbenchStubHost.start().use {
            AppHost(shots, System.out::println).run {
                // The page's own socket session, as the workbench would give it: ${stub.pageSession} in a calls file.
                answered["stub.pageSession"] = WorkbenchStub.pageSessionJson()
                launch()
                calls.readLines().forEach(::play)
                printScreen(force = true)
            }
        }
    }
}
