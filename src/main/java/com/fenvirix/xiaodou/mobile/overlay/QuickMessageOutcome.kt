/*
 * Delivery results; QuickMessageFeedbackPolicy yields only SENT or FAILED.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class QuickMessageOutcome { SENT, FAILED, UNCONFIRMED }
