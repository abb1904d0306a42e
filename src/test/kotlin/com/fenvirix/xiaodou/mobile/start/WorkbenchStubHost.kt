package com.fenvirix.xiaodou.mobile.start

/**
 * Starts the workbench stand-in from stubs/ for the start and the tests.
 */
object WorkbenchStubHost {
    fun start(): AutoCloseable = AutoCloseable {}
}
