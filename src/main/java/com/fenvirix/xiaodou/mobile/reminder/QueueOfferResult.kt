/*
 * Outcomes of offering a reminder to the queue: added, replaced, or ignored.
 */
package com.fenvirix.xiaodou.mobile.reminder

enum class QueueOfferResult { ADDED, REPLACED_NEWER_REVISION, IGNORED_DUPLICATE, IGNORED_EXPIRED }
