/*
 * Outcome of an action for the UI: applied at a revision, or a retryable failure with an error
 * code.
 */
package com.fenvirix.xiaodou.mobile.reminder

sealed interface ActionUiResult {
    data class Applied(val revision: Long, val requestId: String) : ActionUiResult
    data class RetryableFailure(val errorCode: String, val requestId: String = "") : ActionUiResult
}
