/*
 * Connects the domain ProfileKeyPairDatabase interface to the Room ProfileKeyPairDao for each
 * profile's stored key pair and its public-key upload flag. Reads map storage DTOs into domain
 * types, and a missing row is turned into a domain state where the interface allows it.
 * setProfilePublicKeyStatusAsUploaded is the only writer of the upload flag here, so a saved pair
 * keeps its flag until that method is called.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus
import io.alnelio.android.core.storage.db.profilekeypair.ProfileKeyPairDao
import io.alnelio.android.core.storage.db.profilekeypair.ProfileKeyPairEntity

class ProfileKeyPairDatabaseAdapter(
    private val profileKeyPairDao: ProfileKeyPairDao
) : ProfileKeyPairDatabase {
    override suspend fun getProfileKeyPairStatus(profileId: Long): ProfileKeyPairStatus {
        val profileKeyPairStatus = profileKeyPairDao.getProfileKeyPairStatus(profileId)
        // A null row means no key pair is stored for the profile, which gives NotGenerated.
        // Otherwise Generated carries the row's upload flag, so a row with publicKeyUploaded false
        // gives Generated(false).
        return if (profileKeyPairStatus != null) {
            ProfileKeyPairStatus.Generated(profileKeyPairStatus.publicKeyUploaded)
        } else {
            ProfileKeyPairStatus.NotGenerated
        }
    }

    override suspend fun save(profileKeyPair: ProfileKeyPairDatabase.ProfileKeyPair) {
        profileKeyPairDao.insert(profileKeyPair.toRoomEntity())
    }

    override suspend fun getProfileKeyPair(profileId: Long): ProfileKeyPairDatabase.ProfileKeyPair {
        return profileKeyPairDao.getProfileKeyPair(profileId).toDomainModel()
    }

    /**
     * Always writes true. No method here sets the flag back to false.
     */
    override suspend fun setProfilePublicKeyStatusAsUploaded(profileId: Long) {
        profileKeyPairDao.setProfilePublicKeyUploadStatus(
            profileId = profileId,
            status = true
        )
    }

    override suspend fun getUploadStatusOfProfilePublicKey(
        profileId: Long
    ): ProfileKeyPairDatabase.ProfilePublicKeyUploadStatus? {
        // Returns null when the DAO finds no row, unlike getProfileKeyPairStatus, which maps a
        // missing row to NotGenerated.
        return profileKeyPairDao.getUploadStatusOfProfilePublicKey(profileId)?.toDomainModel()
    }

    /**
     * The return type is non-null, so a profile without a stored key pair gets no fallback here.
     */
    override suspend fun getProfilePrivateKey(profileId: Long): ByteArray {
        return profileKeyPairDao.getProfilePrivateKey(profileId)
    }

    companion object {
        private fun ProfileKeyPairDatabase.ProfileKeyPair.toRoomEntity(): ProfileKeyPairEntity {
            return ProfileKeyPairEntity(
                profileId = profileId,
                privateKey = privateKey,
                publicKey = publicKey
            )
        }

        /**
         * Maps by position, in the order profileId, privateKey, publicKey.
         */
        private fun io.alnelio.android.core.storage.db.profilekeypair.dto.ProfileKeyPair.toDomainModel(): ProfileKeyPairDatabase.ProfileKeyPair {
            return ProfileKeyPairDatabase.ProfileKeyPair(profileId, privateKey, publicKey)
        }

        private fun io.alnelio.android.core.storage.db.profilekeypair.dto.ProfilePublicKeyUploadStatus.toDomainModel():
                ProfileKeyPairDatabase.ProfilePublicKeyUploadStatus {
            return ProfileKeyPairDatabase.ProfilePublicKeyUploadStatus(uploaded)
        }
    }
}
