/*
 * Connects the domain ProfileDatabase interface to the Room ProfileDao. Writes turn a domain
 * Profile into a ProfileEntity. Reads take the DAO's storage-layer DTOs and map them into domain
 * or feature DTOs through private extensions in the companion object. Every profile-scoped query
 * is keyed by the Long profileId, and the organization queries are keyed by a String
 * organizationId. Each method is one DAO call, so there is no caching or shared state beyond the
 * DAO.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.dto.ProfileDescription
import io.alnelio.android.core.storage.db.profile.ProfileDao
import io.alnelio.android.core.storage.db.profile.ProfileEntity
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.dto.OnlineLoginProfile
import io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails

class ProfileDatabaseAdapter(val profileDao: ProfileDao) : ProfileDatabase {
    /**
     * Returns whatever Long the DAO insert yields. The other methods here key profiles by a Long
     * profileId.
     */
    override suspend fun save(profile: ProfileDatabase.Profile): Long {
        return profileDao.insert(profile.toRoomEntity())
    }

    /**
     * Despite its name, this returns the DAO's Int count rather than a Boolean, so callers must
     * compare it with zero. This overload matches on organization and user id together.
     */
    override suspend fun isProfileNameAlreadyTaken(organizationId: String, userId: String): Int {
        return profileDao.getCount(organizationId, userId)
    }
    /**
     * This overload counts by profile name alone. Like the other overload, it leaves the yes-or-no
     * decision to the caller.
     */
    override suspend fun isProfileNameAlreadyTaken(name: String): Int {
        return profileDao.getCount(name)
    }

    override suspend fun getNumberOfProfilesHavingOrganizationId(
        organizationId: String
    ): Int {
        return profileDao.getNumberOfProfilesHavingOrganizationId(organizationId)
    }

    override suspend fun getProfilesForOnlineLogin(
        organizationId: String
    ): List<OnlineLoginProfile> {
        // Each storage row is mapped to the swiftlogin OnlineLoginProfile, which takes its fields
        // in the order id, organizationId, userId, name.
        return profileDao.getProfilesForOnlineLogin(organizationId).map { it.toDomainModel() }
    }

    /**
     * Returns the stored seed bytes as they are. The return type is non-null, so this adds no
     * handling for a missing profile.
     */
    override suspend fun getProfileSeed(profileId: Long): ByteArray {
        return profileDao.getProfileSeed(profileId)
    }

    override suspend fun getProfileSalt(profileId: Long): ByteArray {
        return profileDao.getProfileSalt(profileId)
    }

    override suspend fun getAll(): List<ProfileDescription> {
        return profileDao.getAll().map { it.toDomainModel() }
    }

    /**
     * The DAO result is mapped without a null check, so this expects the profile to exist.
     */
    override suspend fun getProfileDisplayDetails(profileId: Long): ProfileDisplayDetails {
        return profileDao.getProfileDisplayDetails(profileId).toDomainModel()
    }

    override suspend fun getOrganizationIdOfProfile(profileId: Long): String {
        return profileDao.getOrganizationIdOfProfile(profileId)
    }

    override suspend fun deleteProfileHavingId(profileId: Long) {
        profileDao.deleteProfileHavingId(profileId)
    }

    /**
     * Fetches seed and salt in one DAO query instead of calling getProfileSeed and getProfileSalt
     * separately.
     */
    override suspend fun getProfileSeedAndSalt(profileId: Long):
        ProfileDatabase.ProfileSeedAndSalt {
            return profileDao.getProfileSeedAndSalt(profileId).toDomainModel()
    }

    override suspend fun getProfileDataForUploadingPublicKey(
        profileId: Long
    ): ProfileDatabase.ProfileDataForUploadingPublicKey {
        return profileDao.getProfileDataForUploadingPublicKey(profileId).toDomainModel()
    }

    override suspend fun getIdNameOfProfilesHavingOrganizationId(
        organizationId: String
    ): List<ProfileDatabase.ProfileIdAndName> {
        return profileDao.getIdNameOfProfilesHavingOrganizationId(organizationId)
            .map { it.toDomainModel() }
    }

    override suspend fun getProfileUserIdSeedAndSalt(
        profileId: Long
    ): ProfileDatabase.ProfileUserIdSeedAndSalt {
        return profileDao.getProfileUserIdSeedAndSalt(profileId).toDomainModel()
    }

    override suspend fun getProfileOrganizationIdAndSalt(
        profileId: Long
    ): ProfileDatabase.ProfileOrganizationIdAndSalt {
        return profileDao.getProfileOrganizationIdAndSalt(profileId).toDomainModel()
    }

    companion object {
        /**
         * Copies the seven fields one to one. The seed and salt arrays are passed on as
         * references, not copied.
         */
        private fun ProfileDatabase.Profile.toRoomEntity(): ProfileEntity {
            return ProfileEntity(
                name = name,
                organizationId = organizationId,
                organizationName = organizationName,
                userId = userId,
                userFullName = userFullName,
                seed = seed,
                salt = salt
            )
        }

        /**
         * Fully qualified names are needed because both layers define a ProfileDescription, and
         * only the domain one is imported.
         */
        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileDescription.toDomainModel(): io.alnelio.android.core.common.domain.dto.ProfileDescription {
            return io.alnelio.android.core.common.domain.dto.ProfileDescription(profileId, profileName)
        }

        /**
         * The storage and viewprofile layers both define ProfileDisplayDetails, so both are fully
         * qualified here.
         */
        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileDisplayDetails.toDomainModel(): io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails {
            return io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails(
                id = id,
                name = name,
                organizationName = organizationName,
                userFullName = userFullName
            )
        }

        /**
         * The arguments are positional, so their order must match the constructor. Swapping two
         * String fields such as organizationId and userId would still compile.
         */
        private fun io.alnelio.android.core.storage.db.profile.dto.OnlineLoginProfile.toDomainModel() =
            io.alnelio.android.core.swiftlogin.domain.onlinelogin.dto.OnlineLoginProfile(
                id,
                organizationId,
                userId,
                name)

        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileSeedAndSalt.toDomainModel() = ProfileDatabase.ProfileSeedAndSalt(
            seed,
            salt
        )

        /**
         * userId and organizationId are passed by position, so their order must stay in line with
         * the ProfileDataForUploadingPublicKey constructor.
         */
        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileDataForUploadingPublicKey.toDomainModel() =
            ProfileDatabase.ProfileDataForUploadingPublicKey(
                userId,
                organizationId,
                seed,
                salt
        )

        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileIdAndName.toDomainModel() = ProfileDatabase.ProfileIdAndName(
            id,
            name
        )

        /**
         * Keeps userId, seed and salt in that positional order.
         */
        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileUserIdSeedAndSalt.toDomainModel() =
            ProfileDatabase.ProfileUserIdSeedAndSalt(
                userId,
                seed,
                salt
        )

        /**
         * Carries only organizationId and salt. The seed is not part of this projection.
         */
        private fun io.alnelio.android.core.storage.db.profile.dto.ProfileOrganizationIdAndSalt.toDomainModel() =
            ProfileDatabase.ProfileOrganizationIdAndSalt(
                organizationId,
                salt
            )
    }
}
