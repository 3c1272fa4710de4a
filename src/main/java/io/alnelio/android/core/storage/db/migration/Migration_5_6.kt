/*
 * Upgrades the database from version 5 to 6 with two changes. It adds a text column to
 * profile_role, and it copies signing_key_pair into a new table under the changed column name
 * before dropping the old table. The copy must run before the drop, or the keys are lost.
 */
package io.alnelio.android.core.storage.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Gives profile_role the role_private_key column and moves signing_key_pair to
 * SigningKeyPairEntity, whose secret_keyring column is named secret_key_ring. Rows are kept.
 */
internal class Migration_5_6 : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite accepts an added NOT NULL column only with a non-null default, so existing roles
        // get the empty string.
        database.apply {
            // Roles stored before this version have no private key
            execSQL("ALTER TABLE profile_role ADD COLUMN `role_private_key` TEXT NOT NULL DEFAULT ''")

            execSQL(
                "CREATE TABLE IF NOT EXISTS `SigningKeyPairEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`profile_id` INTEGER NOT NULL, `private_key` BLOB NOT NULL, `public_key` BLOB NOT NULL, " +
                        "`key_id` TEXT NOT NULL, `secret_key_ring` BLOB NOT NULL)"
            )
            // Ids are copied as they are, so every key pair keeps its id; secret_keyring maps to
            // secret_key_ring by position in the column lists.
            execSQL(
                "INSERT INTO SigningKeyPairEntity (id, profile_id, private_key, public_key, key_id, secret_key_ring) " +
                        "SELECT id, profile_id, private_key, public_key, key_id, secret_keyring FROM signing_key_pair"
            )
            // The old table goes only after its rows are in the new one.
            execSQL("DROP TABLE IF EXISTS signing_key_pair")
            // The index matches what the entity declares, so the upgraded schema validates like a
            // freshly created one.
            execSQL(
                "CREATE INDEX IF NOT EXISTS `index_SigningKeyPairEntity_profile_id` " +
                        "ON `SigningKeyPairEntity` (`profile_id`)"
            )
        }
    }
}
