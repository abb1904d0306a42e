/*
 * Opens the assistant SQLite file and defines two tables, conversations and the events that
 * reference them by conversation id. It creates both tables and their indexes on first open, and
 * it migrates older files in onUpgrade. idempotency_key is UNIQUE, so SQLite rejects a second row
 * with the same key, while null keys may repeat.
 */
package com.fenvirix.xiaodou.mobile.assistant

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AssistantDatabase(context: Context) : SQLiteOpenHelper(
  context.applicationContext,
  DATABASE_NAME,
  null,
  DATABASE_VERSION
) {
  override fun onCreate(db: SQLiteDatabase) {
    // IF NOT EXISTS lets onUpgrade call onCreate again without failing on tables that are already
    // present.
    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS conversations (
        id TEXT PRIMARY KEY,
        owner_wid TEXT NOT NULL DEFAULT '',
        device_scope TEXT NOT NULL,
        title_summary TEXT NOT NULL,
        created_at TEXT NOT NULL,
        updated_at TEXT NOT NULL
      )
      """.trimIndent()
    )

    db.execSQL(
      """
      CREATE TABLE IF NOT EXISTS assistant_events (
        id TEXT PRIMARY KEY,
        conversation_id TEXT NOT NULL REFERENCES conversations(id),
        owner_wid TEXT NOT NULL DEFAULT '',
        device_scope TEXT NOT NULL,
        occurred_at TEXT NOT NULL,
        local_date TEXT NOT NULL,
        event_type TEXT NOT NULL,
        role TEXT,
        summary TEXT NOT NULL,
        status TEXT NOT NULL,
        action_type TEXT,
        source TEXT NOT NULL,
        business_route TEXT,
        payload_json TEXT NOT NULL,
        idempotency_key TEXT UNIQUE
      )
      """.trimIndent()
    )

    createIndexes(db)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 1) {
      onCreate(db)
    }
    // Version 1 tables gain owner_wid and the index that leads with it. ADD COLUMN with NOT NULL
    // works here only because the column has a default.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE conversations ADD COLUMN owner_wid TEXT NOT NULL DEFAULT ''")
      db.execSQL("ALTER TABLE assistant_events ADD COLUMN owner_wid TEXT NOT NULL DEFAULT ''")
      db.execSQL("CREATE INDEX IF NOT EXISTS assistant_events_owner_scope_date ON assistant_events(owner_wid, device_scope, local_date, occurred_at)")
    }
  }

  /**
   * Every index starts with device_scope, or with owner_wid then device_scope, and ends with
   * occurred_at, which suits scoped queries ordered by time.
   */
  private fun createIndexes(db: SQLiteDatabase) {
    db.execSQL("CREATE INDEX IF NOT EXISTS assistant_events_scope_date ON assistant_events(device_scope, local_date, occurred_at)")
    db.execSQL("CREATE INDEX IF NOT EXISTS assistant_events_owner_scope_date ON assistant_events(owner_wid, device_scope, local_date, occurred_at)")
    db.execSQL("CREATE INDEX IF NOT EXISTS assistant_events_scope_status ON assistant_events(device_scope, status, occurred_at)")
    db.execSQL("CREATE INDEX IF NOT EXISTS assistant_events_scope_type ON assistant_events(device_scope, event_type, occurred_at)")
  }

  companion object {
    private const val DATABASE_NAME = "xiaodou_assistant.sqlite"
    /**
     * Raising this makes existing files run onUpgrade, so each new version needs its own step
     * there.
     */
    private const val DATABASE_VERSION = 2
  }
}
