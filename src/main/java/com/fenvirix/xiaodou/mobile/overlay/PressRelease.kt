/*
 * Result of onUp; CANCELLED means no press was in progress.
 */
package com.fenvirix.xiaodou.mobile.overlay

enum class PressRelease { TAP, DRAG, CONSUMED_LONG_PRESS, CANCELLED }
