/*
 * Builds sample reminder messages from a fixed set of names, each giving a different mix of
 * source, priority, type, display text and action buttons. `create` picks a private `Definition`
 * for the name, then wraps it in a `ReminderMessage`. The wrapper fills in constant namespace,
 * recipient, occurrence, revision and privacy values, and derives the id and timing from
 * `nowMillis`. Names that are not recognised produce null instead of a message. Nothing is cached
 * between calls, so each result depends only on the name and the time passed in.
 */
package com.fenvirix.xiaodou.mobile.reminder

/**
 * Holds no mutable state, so calls do not affect one another and need no set-up order.
 */
object FixtureReminderFactory {
    /**
     * Pass nowMillis explicitly to get repeatable messageId and timestamps. The default reads the
     * system clock, so each call can differ.
     */
    fun create(name: String, nowMillis: Long = System.currentTimeMillis()): ReminderMessage? {
        // Names match by exact, case-sensitive string equality. An unknown name hits `else ->
        // return null`, which leaves `create` before any message is built. `focus_now`,
        // `focus_preview` and `focus_30` carry identical text and actions and differ only in
        // delay: 0, 3000 and 20000 ms. The `messageId` embeds both the name and `nowMillis`, so
        // two calls with the same name and the same millisecond produce equal ids. For example,
        // "sos" at 5000 gives "fixture:sos:5000" and is due at 5000, since it sets no delay.
        val item = when (name) {
            "normal" -> Definition(
                source = ReminderSource.SCHEDULE,
                priority = ReminderPriority.NORMAL,
                type = "local_reminder",
                sourceLabel = "个人日程",
                title = "14:00 开会",
                summary = "提前 10 分钟提醒",
                actions = listOf(ReminderAction.ACKNOWLEDGE, ReminderAction.SNOOZE)
            )
            "important" -> Definition(
                source = ReminderSource.CIRCLE,
                priority = ReminderPriority.IMPORTANT,
                type = "circle_reminder",
                sourceLabel = "妈妈",
                title = "明天 9 点记得复诊",
                summary = "家人的提醒",
                actions = listOf(ReminderAction.ACKNOWLEDGE, ReminderAction.OPEN_DETAIL)
            )
            "sos" -> Definition(
                source = ReminderSource.EMERGENCY,
                priority = ReminderPriority.SOS,
                type = "circle_sos",
                sourceLabel = "红豆圈",
                title = "家人发来紧急求救",
                summary = "请尽快确认并联系",
                actions = listOf(ReminderAction.SOS_CONTACTING, ReminderAction.SOS_SEEN)
            )
            "normal_circle" -> Definition(
                source = ReminderSource.CIRCLE,
                priority = ReminderPriority.NORMAL,
                type = "circle_status_home",
                sourceLabel = "家人",
                title = "我到家了",
                summary = "来自红豆圈的状态提醒",
                actions = listOf(ReminderAction.SNOOZE, ReminderAction.ACKNOWLEDGE)
            )
            "normal_health" -> Definition(
                source = ReminderSource.HEALTH,
                priority = ReminderPriority.NORMAL,
                type = "local_reminder",
                sourceLabel = "健康提醒",
                title = "起来活动一下",
                summary = "已经久坐一段时间了",
                actions = listOf(ReminderAction.ACKNOWLEDGE, ReminderAction.SNOOZE)
            )
            "medication" -> Definition(
                source = ReminderSource.HEALTH,
                priority = ReminderPriority.IMPORTANT,
                type = "circle_medication",
                sourceLabel = "健康提醒",
                title = "记得按时吃药",
                summary = "晚饭后服用",
                actions = listOf(ReminderAction.MEDICATION_TAKEN, ReminderAction.SNOOZE)
            )
            "focus_now" -> Definition(
                source = ReminderSource.SCHEDULE,
                priority = ReminderPriority.NORMAL,
                type = "focus_timer",
                sourceLabel = "专注计时",
                title = "30分钟专注时间已到",
                summary = "本次专注已完成，休息一下再继续吧",
                actions = listOf(ReminderAction.SNOOZE, ReminderAction.ACKNOWLEDGE)
            )
            "focus_30" -> Definition(
                source = ReminderSource.SCHEDULE,
                priority = ReminderPriority.NORMAL,
                type = "focus_timer",
                sourceLabel = "专注计时",
                title = "30分钟专注时间已到",
                summary = "本次专注已完成，休息一下再继续吧",
                actions = listOf(ReminderAction.SNOOZE, ReminderAction.ACKNOWLEDGE),
                deliveryDelayMillis = 20_000L
            )
            "high_risk" -> Definition(
                source = ReminderSource.SYSTEM,
                priority = ReminderPriority.HIGH_RISK,
                type = "system_notice",
                sourceLabel = "安全提醒",
                title = "发现需要留意的风险信息",
                summary = "请先核对来源，再继续操作",
                actions = listOf(ReminderAction.OPEN_DETAIL)
            )
            "focus_preview" -> Definition(
                source = ReminderSource.SCHEDULE,
                priority = ReminderPriority.NORMAL,
                type = "focus_timer",
                sourceLabel = "专注计时",
                title = "30分钟专注时间已到",
                summary = "本次专注已完成，休息一下再继续吧",
                actions = listOf(ReminderAction.SNOOZE, ReminderAction.ACKNOWLEDGE),
                deliveryDelayMillis = 3_000L
            )
            else -> return null
        }
        // Both times are offset by the same delay, so every fixture stays live for exactly 5
        // minutes after it fires. For example, "focus_30" created at nowMillis = 1000 gets
        // deliverAtEpochMs = 21000 and displayExpiresAtEpochMs = 321000.
        return ReminderMessage(
            namespace = "fixture",
            messageId = "fixture:$name:$nowMillis",
            occurrenceId = "single",
            recipientUserId = "fixture-user",
            revision = 1,
            source = item.source,
            type = item.type,
            priority = item.priority,
            sourceLabel = item.sourceLabel,
            title = item.title,
            summary = item.summary,
            privacyLevel = "private",
            actions = item.actions,
            deliverAtEpochMs = nowMillis + item.deliveryDelayMillis,
            displayExpiresAtEpochMs = nowMillis + item.deliveryDelayMillis + 5 * 60 * 1000
        )
    }

    /**
     * Carries only the fields that vary between fixtures; everything else in the message is filled
     * in by `create`. `deliveryDelayMillis` defaults to 0, so a fixture that does not set it is
     * due at the moment it is created. The action list is passed to the message in the order
     * written, which fixes the order of the buttons the message offers.
     */
    private data class Definition(
        val source: ReminderSource,
        val priority: ReminderPriority,
        val type: String,
        val sourceLabel: String,
        val title: String,
        val summary: String,
        val actions: List<ReminderAction>,
        val deliveryDelayMillis: Long = 0L
    )
}
