/*
 * Posts and cancels reminder notifications. Building the controller creates both channels. show
 * builds a notification that opens MainActivity when tapped, with an optional route extra, and its
 * action buttons send a JSON action envelope back to MainActivity. Notification ids and
 * PendingIntent request codes all come from the dedupKey hash, so show and cancel reach the same
 * notification only when given messages with the same dedupKey.
 */
package com.fenvirix.xiaodou.mobile.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.fenvirix.xiaodou.mobile.MainActivity
import com.fenvirix.xiaodou.mobile.config.WorkbenchRouteUrl
import com.fenvirix.xiaodou.mobile.notification.NativeNotificationActionEnvelope
import com.fenvirix.xiaodou.mobile.reminder.ReminderMessage
import com.fenvirix.xiaodou.mobile.reminder.ReminderPresentationPolicy
import com.fenvirix.xiaodou.mobile.reminder.ReminderPriority

class ReminderNotificationController(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Channels must exist before a notification can post to them, so they are created as soon as
     * the controller is built.
     */
    init { createChannels() }

    fun show(message: ReminderMessage) {
        val target = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply {
                // A blank targetRoute adds no extra, so a tap just brings MainActivity forward.
                if (message.targetRoute.isNotBlank()) {
                    putExtra(
                        MainActivity.EXTRA_OPEN_ROUTE,
                        WorkbenchRouteUrl.route(
                            "https://preview.app.example/mobile-workbench/?surface=pwa-sync-v3&build=20260923.64",
                            message.targetRoute,
                        ),
                    )
                }
            }
        // The request code is the dedupKey hash, so a repeat of the same reminder reuses this
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the new extras.
        val openIntent = PendingIntent.getActivity(
            context,
            message.dedupKey.hashCode(),
            target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = channelFor(message.priority).let { channelId ->
            Notification.Builder(context, channelId).apply {
                setSmallIcon(android.R.drawable.ic_dialog_info)
                setContentTitle(ReminderPresentationPolicy.notificationTitle(message))
                setContentText(ReminderPresentationPolicy.notificationBody(message))
                setContentIntent(openIntent)
                setAutoCancel(true)
                setVisibility(Notification.VISIBILITY_PRIVATE)
                // SOS is the only priority marked as an alarm; HIGH_RISK keeps the reminder
                // category even though it posts to the urgent channel.
                setCategory(if (message.priority == ReminderPriority.SOS) Notification.CATEGORY_ALARM else Notification.CATEGORY_REMINDER)
                // Acknowledge and complete go back to the page as an action envelope on MainActivity.
                ReminderPresentationPolicy.actionsFor(message).forEach { presentation ->
                    val envelope = NativeNotificationActionEnvelope.from(message, presentation.action) ?: return@forEach
                    // The request code combines dedupKey with the action name, so each button's
                    // PendingIntent stays separate from the others and from the tap intent.
                    val actionIntent = PendingIntent.getActivity(
                        context,
                        "${message.dedupKey}:${presentation.action.name}".hashCode(),
                        Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(MainActivity.EXTRA_NOTIFICATION_ACTION, envelope.toJson()),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    addAction(Notification.Action.Builder(null, presentation.label, actionIntent).build())
                }
            }.build()
        }
        // Posting under an id that is already shown replaces that notification instead of adding a
        // second one.
        manager.notify(message.dedupKey.hashCode(), notification)
    }

    fun cancel(message: ReminderMessage) { manager.cancel(message.dedupKey.hashCode()) }

    /**
     * Android keeps the importance and vibration of a channel that already exists, so changes here
     * take effect only under a new channel id.
     */
    private fun createChannels() {
        val normal = NotificationChannel(CHANNEL_NORMAL, "小豆提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "日程、健康、待办与红豆圈提醒"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 90, 80, 90)
        }
        val urgent = NotificationChannel(CHANNEL_URGENT, "小豆紧急提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "高风险与 SOS 紧急提醒"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 180, 120, 180, 120, 260)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        manager.createNotificationChannels(listOf(normal, urgent))
    }
    /**
     * HIGH_RISK and SOS go to the high-importance channel; every other priority uses the default
     * one.
     */
    private fun channelFor(priority: ReminderPriority): String =
        when (priority) {
            ReminderPriority.HIGH_RISK, ReminderPriority.SOS -> CHANNEL_URGENT
            else -> CHANNEL_NORMAL
        }

    companion object { private const val CHANNEL_NORMAL = "xiaodou_reminders_v1"; private const val CHANNEL_URGENT = "xiaodou_urgent_reminders_v1" }
}
