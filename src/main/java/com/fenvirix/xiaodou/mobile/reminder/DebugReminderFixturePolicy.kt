/*
 * Decides which fixture name, if any, a debug action may show, passing on only names the fixture
 * factory accepts.
 */
package com.fenvirix.xiaodou.mobile.reminder

object DebugReminderFixturePolicy {
    const val ACTION = "com.fenvirix.xiaodou.mobile.DEBUG_SHOW_REMINDER_FIXTURE"
    const val EXTRA_FIXTURE = "fixture"

    fun fixtureName(action: String?, requestedName: String?, debugBuild: Boolean): String? {
        if (!debugBuild || action != ACTION) return null
        // A null name becomes empty, and surrounding whitespace is trimmed.
        val name = requestedName?.trim().orEmpty()
        //只返回 FixtureReminderFactory 能识别的 fixture 名称。
        return name.takeIf { FixtureReminderFactory.create(it, 0L) != null }
    }
}
