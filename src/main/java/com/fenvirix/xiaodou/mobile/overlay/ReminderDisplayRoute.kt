/*
 * Three display routes; the resolver maps each one to a presentation plan.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class ReminderDisplayRoute { OVERLAY, SYSTEM_NOTIFICATION, MESSAGE_CENTER_ONLY }
