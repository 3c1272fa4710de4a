/*
 * Builds a version-2 database file by hand with raw SQL and fills it with two profiles and their
 * datasets, key pairs and an organization key. It then opens the file through AlneLioDatabase and
 * reads every row back through the current DAOs. Each expected value is derived from the profile
 * id used at insert time, so every assertion shows that a column kept its value for the right
 * profile after the upgrade. Tables that version 2 lacks must come out empty.
 */
package io.alnelio.android.core.storage.db

import android.database.sqlite.SQLiteDatabase
import io.alnelio.android.core.AppTest
import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.context
import io.alnelio.android.core.cryptography.sha256HexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneLioDatabaseMigrationTest : AppTest() {

    @Test
    fun version2DatabaseUpgradesToVersion6WithItsRows() {
        // The file must sit at the path and name that AlneLioDatabase.getInstance opens, and its
        // parent directory may not exist yet in a fresh test sandbox, hence mkdirs.
        val file = context.getDatabasePath("alnelio-db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE `profile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `organization_id` TEXT NOT NULL, `organization_name` TEXT NOT NULL, `user_id` TEXT NOT NULL, `user_full_name` TEXT NOT NULL, `seed` BLOB NOT NULL, `salt` BLOB NOT NULL)",
                "CREATE UNIQUE INDEX `index_profile_organization_name_user_full_name` ON `profile` (`organization_name`, `user_full_name`)",
                "CREATE UNIQUE INDEX `index_profile_organization_id_user_id` ON `profile` (`organization_id`, `user_id`)",
                "CREATE TABLE organization_public_key (organization_id TEXT NOT NULL PRIMARY KEY, public_key TEXT NOT NULL)",
                "CREATE TABLE dataset (`name` TEXT NOT NULL, `type` TEXT NOT NULL, `schema` TEXT NOT NULL, `data` BLOB, `signature` TEXT NOT NULL, `verified` INTEGER NOT NULL DEFAULT 0, `public_id` TEXT NOT NULL, `profile_id` INTEGER NOT NULL, PRIMARY KEY(`profile_id`, `public_id`), FOREIGN KEY(`profile_id`) REFERENCES `profile`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX index_dataset_profile_id_public_id ON dataset (profile_id, public_id)",
                "CREATE TABLE profile_key_pair (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `private_key` BLOB NOT NULL, `public_key` BLOB NOT NULL, `profile_id` INTEGER NOT NULL, `public_key_uploaded` INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(`profile_id`) REFERENCES `profile`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                "CREATE INDEX index_profile_key_pair_profile_id ON profile_key_pair (profile_id)",
            ).forEach(db::execSQL)
            // Ids 1 and 2 drive every value below, so profile 2 gets emp-2, "Dan Person", primary
            // data {2}, public key {4, 2} and public_key_uploaded 2 % 2 = 0.
            for ((id, name) in listOf(1 to "Ann", 2 to "Dan")) {
                // The profiles differ in both unique index pairs (organization name with full
                // name, organization id with user id), so both rows fit.
                db.execSQL("INSERT INTO profile VALUES (?, ?, 'org-alpha', 'Alpha', ?, ?, ?, ?)", arrayOf(id, name, "emp-$id", "$name Person", byteArrayOf(1), byteArrayOf(2)))
                db.execSQL("INSERT INTO dataset VALUES ('Primary', 'primary', '[]', ?, ?, 1, ?, ?)", arrayOf(byteArrayOf(id.toByte()), "sig-$id", "primary-$id", id))
                // The Employee Number dataset has NULL data and verified 0, unlike the primary one
                // inserted with verified 1.
                db.execSQL("INSERT INTO dataset VALUES ('Employee Number', 'Text', '[]', NULL, 'sig', 0, ?, ?)", arrayOf("text-$id", id))
                db.execSQL("INSERT INTO profile_key_pair VALUES (?, ?, ?, ?, ?)", arrayOf(id, byteArrayOf(3), byteArrayOf(4, id.toByte()), id, id % 2))
            }
            db.execSQL("INSERT INTO organization_public_key VALUES ('org-alpha', 'alpha-key')")
            // Sets SQLite's user_version to 2, the version number the upgrade reads from the file
            // before deciding what to change.
            db.version = 2
        }

        // getInstance opens the hand-built file, and every read below goes through the current
        // DAOs on the IO dispatcher.
        val db = AlneLioDatabase.getInstance(context)
        runBlocking(Dispatchers.IO) {
            // The profile ids come back as the explicit ids inserted, paired with the names in
            // insertion order.
            assertEquals(listOf(1L to "Ann", 2L to "Dan"), ProfileDatabaseAdapter(db.profileDao()).getAll().map { it.profileId to it.profileName })
            assertArrayEquals(byteArrayOf(2), db.datasetDao().getPrimaryDatasetData(2))
            // Of primary-1 (verified 1) and text-1 (verified 0), only one counts, so the expected
            // count is 1.
            assertEquals(1, db.datasetDao().getNumberOfDatasetsInGivenIdsThatAreVerified(1, listOf("primary-1", "text-1")))
            // The organization is looked up by the first 10 hex characters of the SHA-256 of its
            // id, the same short form the online login code carries.
            assertEquals("org-alpha", db.organizationDetailDao().getOrganizationId(sha256HexString("org-alpha").take(10)))
            assertArrayEquals(byteArrayOf(4, 2), db.profileKeyPairDao().getProfileKeyPair(2).publicKey)
            // Profile 1 was inserted with 1 % 2 = 1 and profile 2 with 0, giving true and then
            // false.
            assertEquals(listOf(true, false), listOf(1L, 2L).map { db.profileKeyPairDao().getProfileKeyPairStatus(it)?.publicKeyUploaded })
            // Roles and signing keys have no table in the version-2 schema above, so the upgraded
            // file must answer with an empty list and a zero count.
            assertEquals(emptyList<String>(), db.profileroleDao().getRoleName(1))
            assertEquals(0, db.signingKeyPairDao().getCountOfKeys(1))
        }
    }
}
