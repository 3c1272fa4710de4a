/*
 * Connects the domain OrganizationDetailDatabase interface to the Room OrganizationDetailDao. save
 * turns the domain record into an entity through a private extension, while delete and the
 * public-id lookup hand their string keys straight to the DAO.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.OrganizationDetailDatabase
import io.alnelio.android.core.storage.db.organizationdetail.OrganizationDetailDao
import io.alnelio.android.core.storage.db.organizationdetail.OrganizationDetailEntity

class OrganizationDetailDatabaseAdapter(
    private val organizationDetailDao: OrganizationDetailDao
) : OrganizationDetailDatabase {
    override suspend fun save(organizationDetail: OrganizationDetailDatabase.OrganizationDetail) {
        organizationDetailDao.insert(organizationDetail.toRoomEntity())
    }

    override suspend fun delete(organizationId: String) {
        organizationDetailDao.delete(organizationId)
    }

    /**
     * The DAO's nullable result is passed through unchanged, so a public id with no stored
     * organization is not turned into an exception here.
     */
    override suspend fun getOrganizationId(publicId: String): String? {
        return organizationDetailDao.getOrganizationId(publicId)
    }

    companion object {
        /**
         * Copies the three fields one to one, with no checks or changes.
         */
        private fun OrganizationDetailDatabase.OrganizationDetail.toRoomEntity() =
            OrganizationDetailEntity(
                organizationId = organizationId,
                publicKey = publicKey,
                publicId = publicId
            )
    }
}
