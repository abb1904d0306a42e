/*
 * Turns a reminder's delivery policy and the device state into a ReminderPresentationPlan. An
 * expired reminder shows nothing at all. Otherwise each policy maps to a plan, and ADAPTIVE maps
 * the route returned by DeviceVisibilityPolicy.
 */
package com.fenvirix.xiaodou.mobile.overlay

import com.fenvirix.xiaodou.mobile.reminder.ReminderDeliveryPolicy

object ReminderDeliveryPolicyResolver {
    fun resolve(
        policy: ReminderDeliveryPolicy,
        locked: Boolean,
        overlayAvailable: Boolean,
        expired: Boolean,
    ): ReminderPresentationPlan {
        if (expired) return ReminderPresentationPlan(showBubble = false, showSystemNotification = false)
        return when (policy) {
            // BUBBLE_AND_SYSTEM and BUBBLE_ONLY both go through plan, so when the overlay is
            // unavailable or the device is locked, both fall back to a system notification.
            ReminderDeliveryPolicy.BUBBLE_AND_SYSTEM -> plan(overlayAvailable && !locked)
            ReminderDeliveryPolicy.SYSTEM_ONLY -> ReminderPresentationPlan(false, true)
            ReminderDeliveryPolicy.BUBBLE_ONLY -> plan(overlayAvailable && !locked)
            ReminderDeliveryPolicy.ADAPTIVE -> {
                // Adaptive delivery follows the route chosen by DeviceVisibilityPolicy.
                when (DeviceVisibilityPolicy.route(locked, overlayAvailable, false)) {
                    ReminderDisplayRoute.OVERLAY -> plan(true)
                    ReminderDisplayRoute.SYSTEM_NOTIFICATION -> ReminderPresentationPlan(false, true)
                    ReminderDisplayRoute.MESSAGE_CENTER_ONLY -> ReminderPresentationPlan(false, false)
                }
            }
        }
    }

    /**
     * Exactly one of the two flags is true: plan(true) gives a bubble only, and plan(false) gives
     * a notification only.
     */
    private fun plan(allowBubble: Boolean) = ReminderPresentationPlan(
        showBubble = allowBubble,
        showSystemNotification = !allowBubble,
    )
}
