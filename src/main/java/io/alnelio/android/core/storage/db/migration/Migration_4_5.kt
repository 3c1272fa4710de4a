/*
 * Adds the signing_key_pair table for schema version 5, with a profile id, private and public key
 * blobs, a text key id and a secret keyring blob for each row. Only the table is created, and IF
 * NOT EXISTS makes this a no-op when it already exists.
 */
package io.alnelio.android.core.storage.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class Migration_4_5 : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.apply {
            execSQL(
                "CREATE TABLE IF NOT EXISTS signing_key_pair" +
                        "(`id` INTEGER NOT NULL," +
                        "`profile_id` INTEGER NOT NULL," +
                        "`private_key` BLOB NOT NULL," +
                        "`public_key` BLOB NOT NULL, " +
                        "`key_id` TEXT NOT NULL ," +
                        "`secret_keyring` BLOB NOT NULL," +
                        "Primary Key(`id`))"
            )
        }
    }
}
