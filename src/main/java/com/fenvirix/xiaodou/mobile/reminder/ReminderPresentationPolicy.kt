/*
 * Turns a ReminderMessage into what the UI shows: the bubble and notification text, how long it
 * stays on screen, its ring style, its sticky release delay and up to two action buttons.
 * durationFor, stickyReleaseDelayMillis and actionsFor check for focus-timer reminders first, and
 * those skip the priority rules. Other reminders are shaped by forPriority and by the message-type
 * table in actionsFor(String, Set). The object holds no state.
 */
package com.fenvirix.xiaodou.mobile.reminder

object ReminderPresentationPolicy {
    private const val TIMER_DURATION_MILLIS = 30_000L
    const val SOS_STICKY_LIMIT_MILLIS = 30L * 60L * 1000L

    fun bubbleTitle(reminder: ReminderMessage): String {
        // A blank senderLabel adds the "小豆 · " prefix to the title. A title with a sender is used
        // unchanged.
        return if (reminder.senderLabel.isNotBlank()) reminder.title else "小豆 · ${reminder.title}"
    }

    fun bubbleSummary(reminder: ReminderMessage): String {
        if (reminder.summary.trim().isEmpty()) return ""
        // The summary is dropped when the trimmed title already contains it. For example, title
        // "Take pills now" with summary "pills" gives "". Otherwise the untrimmed summary is
        // returned.
        return if (reminder.title.trim().contains(reminder.summary.trim())) "" else reminder.summary
    }

    fun notificationTitle(reminder: ReminderMessage): String {
        val senderLabel = reminder.senderLabel.trim()
        // A blank or whitespace-only label falls back to "小豆".
        return senderLabel.ifBlank { "小豆" }
    }

    fun notificationBody(reminder: ReminderMessage): String {
        val summary = reminder.summary.trim()
        if (summary.isNotEmpty()) return summary
        val title = reminder.title.trim()
        val senderLabel = reminder.senderLabel.trim()
        // When there is no summary, a title that starts with the sender label loses that label and
        // any leading colon, full-width comma or space. For example, sender "Mom" with title
        // "Mom：call me" gives "call me".
        return if (senderLabel.isNotEmpty() && title.startsWith(senderLabel)) {
            title.removePrefix(senderLabel).trimStart('：', ':', '，', ' ')
        } else {
            title
        }
    }

    fun isTimerReminder(messageType: String): Boolean {
        return messageType == "focus_timer"
    }

    fun durationFor(reminder: ReminderMessage): Long? {
        // 专注计时提醒使用固定时长
        if (isTimerReminder(reminder.type)) return TIMER_DURATION_MILLIS
        // A null here (the SOS case) means the reminder has no timed dismissal.
        return forPriority(reminder.priority).durationMs
    }

    fun stickyReleaseDelayMillis(reminder: ReminderMessage): Long? {
        // 专注计时提醒不参与续留决策，只有 SOS 提醒有续留上限。
        if (isTimerReminder(reminder.type)) return null
        // Only SOS returns 1,800,000 ms (30 minutes). Every other priority returns null.
        return SOS_STICKY_LIMIT_MILLIS.takeIf { reminder.priority == ReminderPriority.SOS }
    }

    /**
     * durationMs is null only for SOS, and repeatIntervalMs is null only for NORMAL. The repeat
     * interval shrinks from 1,800 to 1,100 to 800 ms as the priority rises, and only SOS hides the
     * halo.
     */
    fun forPriority(priority: ReminderPriority): PriorityPresentation {
        return when (priority) {
            ReminderPriority.NORMAL -> PriorityPresentation(
                durationMs = 8_000,
                ringMode = RingMode.NONE,
                repeatIntervalMs = null,
                showHalo = true,
            )
            ReminderPriority.IMPORTANT -> PriorityPresentation(
                durationMs = 15_000,
                ringMode = RingMode.AMBER_SLOW,
                repeatIntervalMs = 1_800,
                showHalo = true,
            )
            ReminderPriority.HIGH_RISK -> PriorityPresentation(
                durationMs = 15_000,
                ringMode = RingMode.RED_FAST,
                repeatIntervalMs = 1_100,
                showHalo = true,
            )
            ReminderPriority.SOS -> PriorityPresentation(
                durationMs = null,
                ringMode = RingMode.RED_DOUBLE,
                repeatIntervalMs = 800,
                showHalo = false,
            )
        }
    }

    fun actionsFor(messageType: String, allowed: Set<ReminderAction>): List<ReminderActionPresentation> {
        val preferred = when (messageType) {
            "circle_medication" -> listOf(ReminderAction.MEDICATION_TAKEN, ReminderAction.SNOOZE)
            "circle_todo" -> listOf(ReminderAction.COMPLETE, ReminderAction.ACKNOWLEDGE)
            "circle_sos" -> listOf(ReminderAction.SOS_CONTACTING, ReminderAction.SOS_SEEN)
            "circle_emergency_notification" -> listOf(ReminderAction.ACKNOWLEDGE, ReminderAction.SOS_CONTACTING)
            "reminder_summary" -> listOf(ReminderAction.OPEN_MESSAGE_CENTER)
            else -> listOf(ReminderAction.ACKNOWLEDGE, ReminderAction.OPEN_DETAIL)
        }
        // The order of the preferred list decides which action wins. Actions missing from allowed
        // are dropped, at most two are kept, and the first one left is primary. For example,
        // "circle_sos" with only SOS_SEEN allowed yields a single primary SOS_SEEN.
        return preferred
            .filter(allowed::contains)
            .take(2)
            .mapIndexed { index, action ->
                ReminderActionPresentation(
                    action = action,
                    label = actionLabel(action),
                    isPrimary = index == 0,
                )
            }
    }

    fun actionsFor(reminder: ReminderMessage): List<ReminderActionPresentation> {
        // Timer reminders offer snooze and then acknowledge, filtered by the reminder's own
        // actions. Acknowledge is relabelled "关闭提醒" here.
        if (isTimerReminder(reminder.type)) {
            val allowed = reminder.actions.toSet()
            return listOf(ReminderAction.SNOOZE, ReminderAction.ACKNOWLEDGE)
                .filter(allowed::contains)
                .mapIndexed { index, action ->
                    ReminderActionPresentation(
                        action = action,
                        label = if (action == ReminderAction.ACKNOWLEDGE) "关闭提醒" else actionLabel(action),
                        isPrimary = index == 0,
                    )
                }
        }
        // Task notifications in the notification-v2 namespace reuse the circle_todo buttons
        // whatever their priority.
        if (reminder.namespace == "notification-v2" && reminder.type == "circle_task_notification") {
            return actionsFor("circle_todo", reminder.actions.toSet())
        }
        // For all other reminders, NORMAL and IMPORTANT get no buttons.
        return when (reminder.priority) {
            ReminderPriority.NORMAL -> emptyList()
            ReminderPriority.IMPORTANT -> emptyList()
            ReminderPriority.HIGH_RISK,
            ReminderPriority.SOS -> actionsFor(reminder.type, reminder.actions.toSet())
        }
    }

    fun displayTitle(messageType: String, title: String): String {
        // Returns the title unchanged and ignores messageType.
        return title
    }

    private fun actionLabel(action: ReminderAction): String {
        return when (action) {
            ReminderAction.MEDICATION_TAKEN -> "已吃药"
            ReminderAction.SNOOZE -> "稍后提醒"
            ReminderAction.COMPLETE -> "已完成"
            ReminderAction.ACKNOWLEDGE -> "我知道了"
            ReminderAction.SOS_SEEN -> "我已看到"
            ReminderAction.SOS_CONTACTING -> "正在联系"
            ReminderAction.OPEN_MESSAGE_CENTER -> "查看全部"
            ReminderAction.OPEN_DETAIL -> "查看详情"
            ReminderAction.ADD_TO_LOCAL_SCHEDULE -> "加入日程"
        }
    }
}
