/*
 * Cloud action outcome: a revision on success or an error code on failure, each with its request
 * id.
 */
package com.fenvirix.xiaodou.mobile.reminder

sealed interface CloudActionResult {
    data class Success(val revision: Long, val requestId: String) : CloudActionResult
    data class Failure(val errorCode: String, val requestId: String) : CloudActionResult
}
