/*
 * Upgrades the database from version 2 to 3 in three steps, one per old table. Each step creates
 * the new table if it is absent, copies or rebuilds the rows, drops the old table and then creates
 * the indexes the new schema expects. The copy must come before the drop, or the rows are lost.
 * Only organization rows are rebuilt in Kotlin, because their new public id is computed from a
 * hash that SQL here does not provide.
 */
package io.alnelio.android.core.storage.db.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import io.alnelio.android.core.cryptography.sha256HexString

/**
 * Moves the version-2 tables dataset, organization_public_key and profile_key_pair to the tables of
 * their entities, rows kept: datasets, organization_detail and ProfileKeyPairEntity.
 */
internal class Migration_2_3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // dataset to datasets. The new key is publicId alone, so of two rows with the same
        // public id the later one is kept.
        database.apply {
            execSQL(
                "CREATE TABLE IF NOT EXISTS `datasets` (`name` TEXT NOT NULL, `type` TEXT NOT NULL, " +
                        "`schema` TEXT NOT NULL, `data` BLOB, `signature` TEXT NOT NULL, " +
                        "`verified` INTEGER NOT NULL, `publicId` TEXT NOT NULL, " +
                        "`profile_id` INTEGER NOT NULL, PRIMARY KEY(`publicId`), " +
                        "FOREIGN KEY(`profile_id`) REFERENCES `profile`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
            )
            // Renames public_id to publicId and profile_id keeps its value, so each copied row
            // still points at its profile through the new foreign key.
            execSQL(
                "INSERT OR REPLACE INTO datasets " +
                        "(name, type, schema, data, signature, verified, publicId, profile_id) " +
                        "SELECT name, type, schema, data, signature, verified, public_id, profile_id FROM dataset"
            )
            // Dropping only after the copy means a failure in the insert leaves the old rows in
            // place.
            execSQL("DROP TABLE IF EXISTS dataset")
            execSQL("CREATE INDEX IF NOT EXISTS `index_datasets_profile_id` ON `datasets` (`profile_id`)")
        }

        // organization_public_key to organization_detail. The public id is the first ten
        // characters of the SHA-256 hex digest of the organization id, as a saved profile gets it.
        database.apply {
            execSQL(
                "CREATE TABLE IF NOT EXISTS `organization_detail` (`organizationId` TEXT NOT NULL, " +
                        "`publicKey` TEXT NOT NULL, `publicId` TEXT NOT NULL, PRIMARY KEY(`organizationId`))"
            )
            execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_organization_detail_publicId` " +
                        "ON `organization_detail` (`publicId`)"
            )
            // Reads each old row and writes it back with a computed public id, which the unique
            // index on publicId then checks.
            query("SELECT organization_id, public_key FROM organization_public_key").use { cursor ->
                while (cursor.moveToNext()) {
                    val organizationId = cursor.getString(0)
                    // For each row the columns are the organization id, the old public key, and
                    // the first ten hex characters of the digest. Two organization ids whose
                    // digests share those characters would break the unique index and fail the
                    // migration.
                    execSQL(
                        "INSERT OR REPLACE INTO organization_detail (organizationId, publicKey, publicId) VALUES (?, ?, ?)",
                        arrayOf(organizationId, cursor.getString(1), sha256HexString(organizationId).substring(0, 10))
                    )
                }
            }
            execSQL("DROP TABLE IF EXISTS organization_public_key")
        }

        // profile_key_pair to ProfileKeyPairEntity, which has no foreign key
        database.apply {
            execSQL(
                "CREATE TABLE IF NOT EXISTS `ProfileKeyPairEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`private_key` BLOB NOT NULL, `public_key` BLOB NOT NULL, " +
                        "`profile_id` INTEGER NOT NULL, `public_key_uploaded` INTEGER NOT NULL)"
            )
            // A plain INSERT copies the ids as they are; there is no conflict to resolve because
            // the new table starts empty.
            execSQL(
                "INSERT INTO ProfileKeyPairEntity (id, private_key, public_key, profile_id, public_key_uploaded) " +
                        "SELECT id, private_key, public_key, profile_id, public_key_uploaded FROM profile_key_pair"
            )
            // The index on profile_id is created after the copy, so it is built once over all
            // moved rows.
            execSQL("DROP TABLE IF EXISTS profile_key_pair")
            execSQL(
                "CREATE INDEX IF NOT EXISTS `index_ProfileKeyPairEntity_profile_id` " +
                        "ON `ProfileKeyPairEntity` (`profile_id`)"
            )
        }
    }
}
