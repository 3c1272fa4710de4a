/*
 * Room DAO that writes dataset rows and reads them back per profile. It can return stored payload
 * bytes, the signature, the primary dataset's data, or how many of the given ids are verified.
 */
package io.alnelio.android.core.storage.db.dataset

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.alnelio.android.core.storage.db.dataset.dto.DatasetPublicIdAndData

@Dao
interface DatasetDao {

    /**
     * With REPLACE, a row whose publicId already exists is deleted and rewritten, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(datasets: List<DatasetEntity>)

    /**
     * Rows with null data are filtered out so each result fits DatasetPublicIdAndData, whose data
     * is non-null.
     */
    @Query("Select publicId, data from datasets where profile_id = :profileId AND data IS NOT NULL")
    fun getProfileDatasetDataByProfileId(profileId: Long): List<DatasetPublicIdAndData>

    @Query("Select publicId, data from datasets where profile_id = :profileId AND publicId IN (:publicIds) AND data IS NOT NULL")
    fun getProfileDatasetDataByPublicIds(profileId: Long, publicIds: List<String>): List<DatasetPublicIdAndData>

    @Query("Select signature from datasets where profile_id = :profileId")
    fun getProfileDatasetSignatureByProfileId(profileId: Long): String

    @Query("Select data from datasets where profile_id = :profileId and type = 'primary'")
    fun getPrimaryDatasetData(profileId: Long): ByteArray

    /**
     * Example: for ids [a, b, c] where only a and c are stored and verified for this profile, the
     * result is 2.
     */
    @Query("SELECT COUNT(*) FROM datasets WHERE profile_id = :profileId AND publicId IN (:datasetsIds) and verified = 1")
    fun getNumberOfDatasetsInGivenIdsThatAreVerified(profileId: Long, datasetsIds: List<String>): Int
}
