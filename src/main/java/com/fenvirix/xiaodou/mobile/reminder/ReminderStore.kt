/*
 * Persists one account's ReminderStoredState as a single encoded string in a private
 * SharedPreferences file. load and save round-trip it through ReminderStoreCodec, and
 * clearCloudRuntime rewrites it keeping only local-namespace entries.
 */
package com.fenvirix.xiaodou.mobile.reminder

import android.content.Context
import android.content.SharedPreferences

class ReminderStore(
    context: Context,
    accountScope: String,
) {
    /**
     * The file name holds the unsigned hex hash of the scope, so a hash of -1 becomes "ffffffff".
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "xiaodou_reminder_${accountScope.hashCode().toUInt().toString(16)}",
        Context.MODE_PRIVATE,
    )

    fun load(): ReminderStoredState =
        ReminderStoreCodec.decode(preferences.getString(KEY_STATE, "").orEmpty())

    fun save(state: ReminderStoredState) {
        preferences.edit()
            .putString(KEY_STATE, ReminderStoreCodec.encode(state))
            .apply()
    }

    fun clearCloudRuntime() {
        val current = load()
        val local = current.pending.filter { it.namespace == "local" }
        // Shown marks are kept only for the local entries that remain.
        val displayed = current.displayedKeys.filterTo(mutableSetOf()) { key ->
            local.any { it.dedupKey == key }
        }
        save(current.copy(pending = local, displayedKeys = displayed))
    }

    companion object {
        private const val KEY_STATE = "state_v1"
    }
}
