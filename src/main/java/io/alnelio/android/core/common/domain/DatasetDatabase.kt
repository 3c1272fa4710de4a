/*
 * Persists datasets and reads back their data, signatures and verified counts, with every read
 * scoped by profile id; Dataset is the record shape that saveAll accepts.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData

interface DatasetDatabase {

    suspend fun saveAll(datasets: List<Dataset>)

    suspend fun getPrimaryDatasetData(profileId: Long): ByteArray

    suspend fun getProfileDatasetDataByProfileId(profileId: Long): List<DatasetPublicIdAndData>

    suspend fun getProfileDatasetDataByPublicIds(profileId: Long, publicIds: List<String>): List<DatasetPublicIdAndData>

    suspend fun getProfileDatasetSignatureByProfileId(profileId: Long): String?

    suspend fun checkNumberOfDatasetsInGivenIdsThatAreVerified(profileId: Long, datasetsIds: List<String>): Int

    /**
     * Data may be null and verified defaults to false, so a Dataset can be saved without content
     * and starts unverified unless set.
     */
    data class Dataset(
        val name: String,
        val type: String,
        val schema: String,
        val data: ByteArray? = null,
        val signature: String,
        val verified: Boolean = false,
        val publicId: String,
        val profileId: Long,
    )
}
