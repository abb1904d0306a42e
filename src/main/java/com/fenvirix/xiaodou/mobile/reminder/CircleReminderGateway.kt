/*
 * Sends reminder actions to the cloud and reports whether it is configured.
 */
package com.fenvirix.xiaodou.mobile.reminder

interface CircleReminderGateway {
    val isConfigured: Boolean
    fun submitAction(request: ReminderCloudActionRequest): CloudActionResult
}
