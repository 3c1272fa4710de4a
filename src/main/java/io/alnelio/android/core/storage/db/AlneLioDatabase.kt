/*
 * Defines the Room database that holds profiles, roles, key pairs, datasets and organization
 * details, and gives out one shared instance per process. Callers go through getInstance, which
 * builds the database on first use with the migration chain from 1 up to 6. Callers then reach
 * each table through the abstract DAO accessors that Room generates.
 */
package io.alnelio.android.core.storage.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import io.alnelio.android.core.storage.db.dataset.DatasetDao
import io.alnelio.android.core.storage.db.dataset.DatasetEntity
import io.alnelio.android.core.storage.db.migration.Migration_1_2
import io.alnelio.android.core.storage.db.migration.Migration_2_3
import io.alnelio.android.core.storage.db.migration.Migration_3_4
import io.alnelio.android.core.storage.db.migration.Migration_4_5
import io.alnelio.android.core.storage.db.migration.Migration_5_6
import io.alnelio.android.core.storage.db.organizationdetail.OrganizationDetailDao
import io.alnelio.android.core.storage.db.organizationdetail.OrganizationDetailEntity
import io.alnelio.android.core.storage.db.profile.ProfileDao
import io.alnelio.android.core.storage.db.profile.ProfileEntity
import io.alnelio.android.core.storage.db.profile.ProfileRoleDao
import io.alnelio.android.core.storage.db.profile.ProfileRoleEntity
import io.alnelio.android.core.storage.db.profilekeypair.ProfileKeyPairDao
import io.alnelio.android.core.storage.db.profilekeypair.ProfileKeyPairEntity
import io.alnelio.android.core.storage.db.signingkeypair.SigningKeyPairDao
import io.alnelio.android.core.storage.db.signingkeypair.SigningKeyPairEntity

/**
 * Raising the version past 6 needs a matching migration in buildDatabase, because no destructive
 * fallback is set and Room throws when it finds no migration path.
 */
@Database(
    entities = [
        ProfileEntity::class,
        ProfileRoleEntity::class,
        ProfileKeyPairEntity::class,
        SigningKeyPairEntity::class,
        DatasetEntity::class,
        OrganizationDetailEntity::class
    ],
    version = 6,
    exportSchema = false
)
abstract class AlneLioDatabase : RoomDatabase() {

    companion object {
        private const val DATABASE_NAME = "alnelio-db"

        /**
         * Volatile makes the instance written by one thread visible to the unlocked first read in
         * getInstance on other threads.
         */
        @Volatile
        private var instance: AlneLioDatabase? = null

        private fun buildDatabase(context: Context): AlneLioDatabase =
            Room.databaseBuilder(context, AlneLioDatabase::class.java, DATABASE_NAME)
                .addMigrations(
                    Migration_1_2(),
                    Migration_2_3(),
                    Migration_3_4(),
                    Migration_4_5(),
                    Migration_5_6()
                )
                .build()

        /**
         * The fast path returns the cached instance without locking. The second null check inside
         * synchronized stops two threads that both saw null from each building a database.
         */
        fun getInstance(context: Context): AlneLioDatabase =
            instance ?: synchronized(AlneLioDatabase::class) {
                // Only the first caller's context reaches the builder, and contexts passed later
                // are ignored.
                instance ?: buildDatabase(context).also { instance = it }
            }
    }

    abstract fun profileDao(): ProfileDao
    abstract fun profileKeyPairDao(): ProfileKeyPairDao
    abstract fun signingKeyPairDao(): SigningKeyPairDao
    abstract fun datasetDao(): DatasetDao
    abstract fun profileroleDao(): ProfileRoleDao
    abstract fun organizationDetailDao(): OrganizationDetailDao
}
