/*
 * Holds the reminders waiting to be shown, kept unique by dedup key and revision and ordered by
 * priority and then by delivery time. offer admits a message unless it has expired, was already
 * handled, or carries a revision no newer than one already seen. A newer revision replaces the
 * pending entry with the same key, and bursts of normal reminders are folded into one summary.
 * Four collections share the state: pending messages, the highest revision per key,
 * authoritatively handled keys, and keys already shown; displayed only ever holds keys that are
 * pending. restore and mergePersisted load persisted state, and storedState exports it.
 */
package com.fenvirix.xiaodou.mobile.reminder

class ReminderQueue(
    private val clock: ReminderClock,
) {
    /**
     * Resorted after every insertion path, so peek and pop can treat index 0 as the most urgent
     * entry.
     */
    private val pending = mutableListOf<ReminderMessage>()
    /**
     * Outlives removal from pending, so a later offer of the same or an older revision is still
     * rejected.
     */
    private val latestRevision = mutableMapOf<String, Long>()
    /**
     * Only restore clears this, so a handled key is refused by offer from then on.
     */
    private val handled = mutableSetOf<String>()
    private val displayed = mutableSetOf<String>()

    fun offer(message: ReminderMessage): QueueOfferResult {
        // Uses <=, so a message that expires exactly now is ignored.
        if (message.displayExpiresAtEpochMs <= clock.nowMillis()) return QueueOfferResult.IGNORED_EXPIRED
        if (message.dedupKey in handled) return QueueOfferResult.IGNORED_DUPLICATE
        val latest = latestRevision[message.dedupKey]
        // An equal revision also counts as a duplicate: with latest 5, revision 5 is ignored and 6
        // is accepted.
        if (latest != null && message.revision <= latest) return QueueOfferResult.IGNORED_DUPLICATE
        val replacedOlder = pending.removeAll { it.dedupKey == message.dedupKey }
        latestRevision[message.dedupKey] = message.revision
        // A new revision clears the shown mark so the updated message is shown again.
        displayed.remove(message.dedupKey)
        pending.add(message)
        // The merge appends its summary at the end, so it must run before the sort.
        mergeNormalWindowIfNeeded()
        sortPending()
        return if (replacedOlder) QueueOfferResult.REPLACED_NEWER_REVISION else QueueOfferResult.ADDED
    }

    fun peek(): ReminderMessage? = pending.firstOrNull()

    fun peekUndisplayed(): ReminderMessage? = pending.firstOrNull {
        // Unlike peek, this skips entries whose delivery time is still in the future.
        it.dedupKey !in displayed && it.deliverAtEpochMs <= clock.nowMillis()
    }

    fun pop(): ReminderMessage? = pending.firstOrNull()?.also { pending.removeAt(0) }

    fun snapshot(): List<ReminderMessage> = pending.toList()

    fun unreadCount(): Int = pending.sumOf { message ->
        if (message.namespace == "summary") {
            // A summary counts once per merged key (three merged reminders give 3), and at least 1
            // if its key list is blank.
            summaryKeys(message).size.coerceAtLeast(1)
        } else {
            1
        }
    }

    fun badgeCount(cloudUnreadCount: Int?, nowMillis: Long): Int {
        if (cloudUnreadCount == null) return unreadCount()
        // Entries in the notification-v2 namespace are left out, since the cloud count stands for
        // them. Only due, not-yet-shown local entries are added.
        val undisplayedLocal = pending.count { message ->
            message.namespace != NOTIFICATION_V2_NAMESPACE &&
                message.deliverAtEpochMs <= nowMillis &&
                message.dedupKey !in displayed
        }
        // A negative cloud count is clamped, so cloud -2 with two due unshown local entries gives
        // 2; summaries count as 1 here.
        return cloudUnreadCount.coerceAtLeast(0) + undisplayedLocal
    }

    fun markDisplayed(key: String) {
        // Restricting marks to pending keys keeps displayed a subset of pending.
        if (pending.any { it.dedupKey == key }) displayed.add(key)
    }

    fun dismissDeviceOnly(key: String) {
        // A key may also name one member of a summary, and that drops the whole summary; handled
        // is left untouched, so a newer revision can still arrive.
        pending.removeAll { it.dedupKey == key || (it.namespace == "summary" && key in summaryKeys(it)) }
        displayed.remove(key)
    }

    fun applyAuthoritativeState(key: String, revision: Long, isHandled: Boolean) {
        // Defaults to -1 and takes the maximum, so the recorded revision never goes backward.
        val latest = latestRevision[key] ?: -1L
        latestRevision[key] = maxOf(latest, revision)
        if (isHandled) {
            handled.add(key)
            pending.removeAll { it.dedupKey == key || (it.namespace == "summary" && key in summaryKeys(it)) }
            displayed.remove(key)
        }
    }

    fun isAuthoritativelyHandled(key: String): Boolean = key in handled

    /**
     * Replaces all state, drops expired or handled entries, and keeps only shown marks whose key
     * is still pending; no merge is run.
     */
    fun restore(state: ReminderStoredState) {
        pending.clear()
        latestRevision.clear()
        handled.clear()
        displayed.clear()
        latestRevision.putAll(state.latestRevisionByKey)
        handled.addAll(state.handledKeys)
        pending.addAll(state.pending.filter {
            it.displayExpiresAtEpochMs > clock.nowMillis() && it.dedupKey !in handled
        })
        displayed.addAll(state.displayedKeys.filter { key -> pending.any { it.dedupKey == key } })
        sortPending()
    }

    fun storedState(cursor: String): ReminderStoredState = ReminderStoredState(
        pending = snapshot(),
        handledKeys = handled.toSet(),
        displayedKeys = displayed.toSet(),
        latestRevisionByKey = latestRevision.toMap(),
        cursor = cursor,
    )

    /**
     * In-memory revisions win over persisted ones because of putIfAbsent, while handled keys are
     * unioned.
     */
    fun mergePersisted(state: ReminderStoredState) {
        val now = clock.nowMillis()
        state.latestRevisionByKey.forEach { (key, revision) ->
            latestRevision.putIfAbsent(key, revision)
        }
        handled.addAll(state.handledKeys)
        pending.removeAll { it.dedupKey in handled }
        state.pending.forEach { message ->
            if (message.dedupKey in handled || message.displayExpiresAtEpochMs <= now) return@forEach
            val latest = latestRevision[message.dedupKey]
            // Uses < rather than offer's <=: with a recorded revision of 4 and nothing pending, a
            // persisted revision 4 is still added.
            if (latest != null && message.revision < latest) return@forEach
            val current = pending.firstOrNull { it.dedupKey == message.dedupKey }
            // An existing entry is replaced only by a strictly newer revision.
            if (current == null || current.revision < message.revision) {
                pending.removeAll { it.dedupKey == message.dedupKey }
                latestRevision[message.dedupKey] = message.revision
                pending.add(message)
            }
        }
        displayed.retainAll { key -> pending.any { it.dedupKey == key } }
        sortPending()
    }

    // Collapses three or more normal reminders for the same recipient and privacy level
    // that arrive within the merge window into a single summary reminder.
    private fun mergeNormalWindowIfNeeded() {
        val normals = pending.filter {
            it.namespace != "summary" && it.priority == ReminderPriority.NORMAL
        }.sortedBy { it.deliverAtEpochMs }
        // The window starts at the earliest normal entry: with times 0, 10 s, 30 s and 45 s, the
        // first three fall within 30000 ms.
        if (normals.size < MERGE_THRESHOLD) return
        val firstTime = normals.first().deliverAtEpochMs
        val windowItems = normals.filter { it.deliverAtEpochMs - firstTime <= MERGE_WINDOW_MS }
        if (windowItems.size < MERGE_THRESHOLD) return
        val recipient = windowItems.first().recipientUserId
        val privacy = windowItems.first().privacyLevel
        // Recipient and privacy are taken from the earliest item in the window only.
        val grouped = windowItems.filter { it.recipientUserId == recipient && it.privacyLevel == privacy }
        if (grouped.size < MERGE_THRESHOLD) return
        val sourceText = grouped.groupingBy { sourceLabel(it.source) }
            .eachCount()
            .entries
            .joinToString(" · ") { "${it.key} ${it.value}" }
        // The member keys are stored as the summary's occurrence id, which summaryKeys later
        // splits.
        val summaryKey = grouped.joinToString(SUMMARY_KEY_SEPARATOR) { it.dedupKey }
        pending.removeAll { it in grouped }
        pending.add(
            ReminderMessage(
                namespace = "summary",
                messageId = "summary:${grouped.size}",
                occurrenceId = summaryKey,
                recipientUserId = recipient,
                revision = grouped.maxOf { it.revision },
                source = ReminderSource.SYSTEM,
                type = "reminder_summary",
                priority = ReminderPriority.NORMAL,
                title = "小豆提醒",
                summary = "你有 ${grouped.size} 条新提醒",
                sourceLabel = sourceText,
                privacyLevel = privacy,
                actions = listOf(ReminderAction.OPEN_MESSAGE_CENTER),
                deliverAtEpochMs = grouped.minOf { it.deliverAtEpochMs },
                displayExpiresAtEpochMs = grouped.minOf { it.displayExpiresAtEpochMs },
            ),
        )
    }

    private fun sortPending() {
        // A lower priorityOrder sorts first, and ties go to the earlier delivery time.
        pending.sortWith(compareBy({ priorityOrder(it.priority) }, { it.deliverAtEpochMs }))
    }

    private fun priorityOrder(priority: ReminderPriority): Int = when (priority) {
        ReminderPriority.SOS -> 0
        ReminderPriority.HIGH_RISK -> 1
        ReminderPriority.IMPORTANT -> 2
        ReminderPriority.NORMAL -> 3
    }


    private fun sourceLabel(source: ReminderSource): String = when (source) {
        ReminderSource.SCHEDULE -> "日程"
        ReminderSource.HEALTH -> "健康"
        ReminderSource.TODO -> "待办"
        ReminderSource.CIRCLE -> "红豆圈"
        ReminderSource.SYSTEM -> "系统"
        ReminderSource.EMERGENCY -> "紧急"
    }

    // A summary's occurrence id holds the merged dedup keys joined by the separator.
    private fun summaryKeys(message: ReminderMessage): Set<String> = message.occurrenceId
        .split(SUMMARY_KEY_SEPARATOR)
        .filter { it.isNotBlank() }
        .toSet()

    companion object {
        private const val MERGE_THRESHOLD = 3
        private const val MERGE_WINDOW_MS = 30_000L
        private const val NOTIFICATION_V2_NAMESPACE = "notification-v2"
        private const val SUMMARY_KEY_SEPARATOR = "\u001F"
    }
}
