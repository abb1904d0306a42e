/*
 * Sends a user's action on a reminder through the circle gateway. On success it marks the queued
 * message handled at the revision the server returns. Any gateway failure, including an
 * unconfigured gateway, comes back as a retryable UI result and leaves the queue unchanged.
 */
package com.fenvirix.xiaodou.mobile.reminder

class ReminderActionCoordinator(
    private val gateway: CircleReminderGateway,
    private val queue: ReminderQueue,
) {
    fun submit(
        message: ReminderMessage,
        action: ReminderAction,
        clientActionId: String,
    ): ActionUiResult {
        if (!gateway.isConfigured) return ActionUiResult.RetryableFailure("CONTRACT_NOT_CONFIGURED")
        // Checked after configuration, so an unconfigured gateway reports a failure before a
        // disallowed action throws IllegalArgumentException.
        require(action in message.actions) { "Action is not allowed for this message" }
        // The idempotency key joins the dedup key, the action name and the client action id, so
        // resubmitting with the same clientActionId reuses the same key.
        val request = ReminderCloudActionRequest(
            messageId = message.messageId,
            occurrenceId = message.occurrenceId,
            action = action,
            clientActionId = clientActionId,
            idempotencyKey = "${message.dedupKey}:${action.name}:$clientActionId",
            expectedRevision = message.revision,
        )
        return when (val result = gateway.submitAction(request)) {
            is CloudActionResult.Success -> {
                queue.applyAuthoritativeState(message.dedupKey, result.revision, isHandled = true)
                ActionUiResult.Applied(result.revision, result.requestId)
            }
            is CloudActionResult.Failure -> ActionUiResult.RetryableFailure(result.errorCode, result.requestId)
        }
    }
}
