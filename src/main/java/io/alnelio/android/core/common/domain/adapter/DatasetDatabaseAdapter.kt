/*
 * Implements the domain DatasetDatabase over DatasetDao, with each method passing its arguments
 * unchanged to the matching DAO query. Before saving, each domain Dataset is mapped to a
 * DatasetEntity. The two public-id queries map storage-layer DatasetPublicIdAndData rows to the
 * domain type of the same name, and every other result is returned as the DAO gives it.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.storage.db.dataset.DatasetDao
import io.alnelio.android.core.storage.db.dataset.DatasetEntity

class DatasetDatabaseAdapter(private val datasetDao: DatasetDao) : DatasetDatabase {
    override suspend fun saveAll(datasets: List<DatasetDatabase.Dataset>) = datasetDao.insertAll(datasets.map { it.toRoomEntity() })
    override suspend fun getPrimaryDatasetData(profileId: Long) = datasetDao.getPrimaryDatasetData(profileId)
    override suspend fun checkNumberOfDatasetsInGivenIdsThatAreVerified(
        profileId: Long, datasetsIds: List<String>
    ) = datasetDao.getNumberOfDatasetsInGivenIdsThatAreVerified(profileId, datasetsIds)

    override suspend fun getProfileDatasetDataByPublicIds(profileId: Long, publicIds: List<String>) =
        datasetDao.getProfileDatasetDataByPublicIds(profileId, publicIds).map { it.toDomainModel() }

    override suspend fun getProfileDatasetDataByProfileId(profileId: Long) = datasetDao.getProfileDatasetDataByProfileId(profileId).map { it.toDomainModel() }
    override suspend fun getProfileDatasetSignatureByProfileId(profileId: Long) = datasetDao.getProfileDatasetSignatureByProfileId(profileId)

    companion object {
        // The arguments are positional, so their order must follow the parameter order of
        // DatasetEntity's constructor.
        private fun DatasetDatabase.Dataset.toRoomEntity() =
            DatasetEntity(name, type, schema, data, signature, verified, publicId, profileId)

        // The receiver is fully qualified because the import names the domain type of the same
        // name.
        private fun io.alnelio.android.core.storage.db.dataset.dto.DatasetPublicIdAndData.toDomainModel() =
            DatasetPublicIdAndData(publicId, data)
    }
}
