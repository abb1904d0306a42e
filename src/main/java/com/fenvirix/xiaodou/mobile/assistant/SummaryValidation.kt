/*
 * Carries an allow-or-deny outcome plus an optional code, null by default.
 */
package com.fenvirix.xiaodou.mobile.assistant

data class SummaryValidation(
    val allowed: Boolean,
    val code: String? = null,
)
