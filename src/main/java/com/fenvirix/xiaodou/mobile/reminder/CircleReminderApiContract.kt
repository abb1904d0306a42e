/*
 * Holds the reminder API base URL and path templates, and checks them before use.
 */
package com.fenvirix.xiaodou.mobile.reminder

data class CircleReminderApiContract(
    val baseUrl: String,
    val incrementalPath: String,
    val actionPathTemplate: String,
) {
    /**
     * Throws IllegalArgumentException unless baseUrl equals OFFICIAL_BASE_URL exactly and both
     * paths start with '/'. Returns this, so the check can be chained.
     */
    fun requireComplete(): CircleReminderApiContract {
        require(baseUrl == OFFICIAL_BASE_URL) { "Only the official public API is allowed" }
        require(incrementalPath.startsWith('/')) { "Missing incremental API contract" }
        require(actionPathTemplate.startsWith('/')) { "Missing action API contract" }
        return this
    }
    companion object {
        const val OFFICIAL_BASE_URL = "https://api.reminder-service.example/api/v1"
    }
}
