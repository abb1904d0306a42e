/*
 * Interface for receiving the timeline of a banner notification: native receipt time, bubble shown
 * time, a map of envelope stage times, and single envelope events keyed by notification and
 * correlation id. NoOp discards every call.
 */
package com.fenvirix.xiaodou.mobile.notification

import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage

/** 记录横幅通知各阶段的时间线。 */
interface NativeNotificationTimingRecorder {
    fun recordNativeReceived(message: ReminderMessage, atEpochMs: Long)
    fun recordBubbleShown(message: ReminderMessage, atEpochMs: Long)
    fun recordEnvelopeTiming(message: ReminderMessage, stages: Map<String, Long>)

    /** 按通知编号与 correlation 记录单个信封事件阶段。 */
    fun recordEnvelopeEvent(notificationId: String, correlationId: String, stage: String)

    /**
     * Each method returns Unit, so recording can be switched off without null checks.
     */
    object NoOp : NativeNotificationTimingRecorder {
        override fun recordNativeReceived(message: ReminderMessage, atEpochMs: Long) = Unit
        override fun recordBubbleShown(message: ReminderMessage, atEpochMs: Long) = Unit
        override fun recordEnvelopeTiming(message: ReminderMessage, stages: Map<String, Long>) = Unit
        override fun recordEnvelopeEvent(notificationId: String, correlationId: String, stage: String) = Unit
    }
}
