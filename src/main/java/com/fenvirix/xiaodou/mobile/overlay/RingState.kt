/*
 * Three ring states, from normal through warning to high risk.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class RingState { NORMAL_GREEN, WARNING_YELLOW, HIGH_RISK_RED }
