/*
 * Adds the profile_role table for schema version 4, with a role name and role public id for each
 * profile id. IF NOT EXISTS lets the statement pass when the table is already present, and no rows
 * are copied.
 */
package io.alnelio.android.core.storage.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration_3_4 : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.apply {
            execSQL(
                "CREATE TABLE IF NOT EXISTS profile_role" +
                        "(`id` INTEGER NOT NULL," +
                        "`profile_id` INTEGER NOT NULL," +
                        "`role_name` TEXT NOT NULL," +
                        "`role_public_id` TEXT NOT NULL," +
                        "Primary Key(`id`))"
            )
        }
    }
}
