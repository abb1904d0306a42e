package com.fenvirix.xiaodou.mobile.reminder

import android.app.KeyguardManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import com.fenvirix.xiaodou.mobile.notification.AndroidNativeNotificationTimingRecorder
import com.fenvirix.xiaodou.mobile.overlay.FloatingOverlayService
import com.fenvirix.xiaodou.mobile.overlay.ReminderDeliveryPolicyResolver
import com.fenvirix.xiaodou.mobile.overlay.ReminderNotificationController

/**
 * Started by the reminder alarms: delivers every due reminder that has not been shown yet.
 */
class ReminderDeliveryService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        deliverDueReminders(this)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_DELIVER_DUE = "com.fenvirix.xiaodou.mobile.DELIVER_DUE_REMINDERS"
        private const val ACCOUNT_SCOPE = "authenticated-device"
        private val TIMER_VIBRATION = longArrayOf(0, 400, 200, 400)

        /**
         * Shows each due, undisplayed reminder once, as a bubble on the running overlay or as a
         * system notification, and saves it as displayed. Runs one caller at a time, so the alarm
         * and the bridge never show the same reminder twice.
         */
        @Synchronized
        fun deliverDueReminders(context: Context) {
            val appContext = context.applicationContext
            val store = ReminderStore(appContext, ACCOUNT_SCOPE)
            val state = store.load()
            val clock = ReminderClock { System.currentTimeMillis() }
            val queue = ReminderQueue(clock).apply { restore(state) }
            val locked = appContext.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: false
            while (true) {
                val message = queue.peekUndisplayed() ?: break
                val plan = ReminderDeliveryPolicyResolver.resolve(
                    policy = message.deliveryPolicy,
                    locked = locked,
                    overlayAvailable = FloatingOverlayService.isActive(),
                    expired = message.displayExpiresAtEpochMs <= clock.nowMillis(),
                )
                val bubbleShown = plan.showBubble && FloatingOverlayService.showReminder(appContext, message)
                if (bubbleShown) {
                    AndroidNativeNotificationTimingRecorder(appContext).recordBubbleShown(message, clock.nowMillis())
                } else if (plan.showBubble || plan.showSystemNotification) {
                    ReminderNotificationController(appContext).show(message)
                }
                if ((plan.showBubble || plan.showSystemNotification) && ReminderPresentationPolicy.isTimerReminder(message.type)) {
                    playTimerFeedback(appContext)
                }
                queue.markDisplayed(message.dedupKey)
            }
            store.save(queue.storedState(state.cursor))
        }

        private fun playTimerFeedback(context: Context) {
            val feedback = AlarmFeedbackPolicy.forTimer(AlarmFeedbackPreferences(context).read())
            if (feedback.sound) {
                runCatching {
                    RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
                        audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                        play()
                    }
                }
            }
            if (feedback.vibration) {
                runCatching {
                    context.getSystemService(Vibrator::class.java)
                        ?.vibrate(VibrationEffect.createWaveform(TIMER_VIBRATION, -1))
                }
            }
        }
    }
}
