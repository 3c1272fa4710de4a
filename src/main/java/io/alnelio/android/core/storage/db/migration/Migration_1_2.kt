/*
 * Rebuilds the schema from version 1 to 2 by discarding the old tables and moving the parallel
 * tables whose names end in 2 into their place. The steps run in a fixed order: drop the old
 * tables and indexes, rename profile2 and organization_public_key2, then recreate dataset and
 * profile_key_pair, copy rows in from their 2 counterparts, and drop those counterparts. The drops
 * must come first because SQLite refuses to rename a table onto a name that still exists. The
 * renames must come before the creates so the new foreign keys point at the renamed profile table.
 */
package io.alnelio.android.core.storage.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

internal class Migration_1_2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // Drop all existing tables and indexes
        database.apply {
            execSQL("DROP TABLE IF EXISTS profile")
            execSQL("DROP TABLE IF EXISTS dataset")
            execSQL("DROP TABLE IF EXISTS organization_public_key")
            execSQL("DROP TABLE IF EXISTS profile_key_pair")
            // IF EXISTS lets each drop succeed when the object is absent, so a database that lacks
            // one of these indexes still migrates without error.
            execSQL("DROP INDEX IF EXISTS index_dataset_profile_id")
            execSQL("DROP INDEX IF EXISTS index_profile_key_pair_profile_id")
            execSQL("DROP INDEX IF EXISTS index_dataset2_profile_id_public_id")
            execSQL("DROP INDEX IF EXISTS index_profile_key_pair2_profile_id")
        }

        // Rename profile2 table to profile and organization_public_key2 to
        // organization_public_key
        database.apply {
            // Rename profile2 to profile
            execSQL("ALTER TABLE profile2 RENAME TO profile")

            // Rename organization_public_key2 to organization_public_key
            execSQL("ALTER TABLE organization_public_key2 RENAME TO organization_public_key")
        }


        // Create table dataset and copy data from dataset2 to dataset
        database.apply {
            // Create table dataset
            execSQL(
                "CREATE TABLE IF NOT EXISTS dataset " +
                        "(`name` TEXT NOT NULL, " +
                        "`type` TEXT NOT NULL, " +
                        "`schema` TEXT NOT NULL, " +
                        "`data` BLOB, " +
                        "`signature` TEXT NOT NULL, " +
                        "`verified` INTEGER NOT NULL DEFAULT 0, " +
                        "`public_id` TEXT NOT NULL, " +
                        "`profile_id` INTEGER NOT NULL, PRIMARY KEY(`profile_id`, `public_id`), " +
                        "FOREIGN KEY(`profile_id`) REFERENCES `profile`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            // Create index
            execSQL(
                "CREATE INDEX IF NOT EXISTS index_dataset_profile_id_public_id " +
                        "ON dataset (profile_id, public_id)"
            )

            // Copy data from dataset2 into dataset
            execSQL("INSERT INTO dataset SELECT * FROM dataset2")
            // This drop comes only after the copy, because the INSERT above reads from dataset2.
            // SELECT * matches columns by position, so dataset2 must hold the same eight columns
            // in this order.
            execSQL("DROP TABLE IF EXISTS dataset2")
        }

        // Create table profile_key_pair and copy data from profile_key_pair2 to
        // profile_key_pair
        database.apply {
            // Create the table profile_key_pair
            execSQL(
                "CREATE TABLE IF NOT EXISTS profile_key_pair (`id` INTEGER PRIMARY KEY " +
                        "AUTOINCREMENT NOT NULL, `private_key` BLOB NOT NULL, " +
                        "`public_key` BLOB NOT NULL, `profile_id` INTEGER NOT NULL, " +
                        "`public_key_uploaded` INTEGER NOT NULL DEFAULT 0, " +
                        "FOREIGN KEY(`profile_id`) REFERENCES `profile`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )

            // Create index
            execSQL(
                "CREATE INDEX IF NOT EXISTS index_profile_key_pair_profile_id " +
                        "ON profile_key_pair (profile_id)"
            )

            // Copy data from profile_key_pair2 into profile_key_pair
            execSQL("INSERT INTO profile_key_pair SELECT * FROM profile_key_pair2")
            // The copy-then-drop order matches the one for dataset. The id values are copied as
            // they are from profile_key_pair2, so AUTOINCREMENT continues above the largest copied
            // id.
            execSQL("DROP TABLE IF EXISTS profile_key_pair2")
        }

    }
}
