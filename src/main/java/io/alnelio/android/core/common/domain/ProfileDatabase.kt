/*
 * Declares the suspend-based storage contract for profiles, so every call must run inside a
 * coroutine. Callers look up single-profile projections by profile id, list or count profiles by
 * organization id, check whether a name is taken, and save or delete profiles. The nested data
 * classes are the shapes these queries return, each bundling only the fields one caller needs,
 * with seed and salt travelling together in several of them.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.common.domain.dto.ProfileDescription
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.dto.OnlineLoginProfile
import io.alnelio.android.core.viewprofile.domain.dto.ProfileDisplayDetails

interface ProfileDatabase {

    suspend fun getAll(): List<ProfileDescription>

    /**
     * The result is nullable, so callers must handle the case where the implementation finds no
     * details for the id.
     */
    suspend fun getProfileDisplayDetails(profileId: Long): ProfileDisplayDetails?

    suspend fun getProfileSeed(profileId: Long): ByteArray

    /**
     * Nullable, unlike getProfileSeed and getProfileSalt, which return their arrays directly.
     */
    suspend fun getProfileSeedAndSalt(profileId: Long): ProfileSeedAndSalt?

    suspend fun isProfileNameAlreadyTaken(organizationId: String, userId: String): Int

    /**
     * Overload keyed by a single name; both overloads return an Int rather than a Boolean, so
     * callers decide which values mean taken.
     */
    suspend fun isProfileNameAlreadyTaken(name: String): Int

    suspend fun save(profile: Profile): Long

    suspend fun getNumberOfProfilesHavingOrganizationId(organizationId: String): Int

    /**
     * Returns only id and name pairs, letting callers list an organization's profiles without
     * loading seeds or salts.
     */
    suspend fun getIdNameOfProfilesHavingOrganizationId(organizationId: String): List<ProfileIdAndName>

    suspend fun deleteProfileHavingId(profileId: Long)

    suspend fun getProfileSalt(profileId: Long): ByteArray

    suspend fun getOrganizationIdOfProfile(profileId: Long): String

    suspend fun getProfileOrganizationIdAndSalt(profileId: Long): ProfileOrganizationIdAndSalt

    suspend fun getProfilesForOnlineLogin(organizationId: String): List<OnlineLoginProfile>

    suspend fun getProfileUserIdSeedAndSalt(profileId: Long): ProfileUserIdSeedAndSalt

    suspend fun getProfileDataForUploadingPublicKey(profileId: Long): ProfileDataForUploadingPublicKey

    /**
     * The full record passed to save; id defaults to 0, so a profile can be built before it has
     * one.
     */
    data class Profile(
        val id: Long = 0,
        val name: String,
        val organizationId: String,
        val userId: String,
        val organizationName: String,
        val userFullName: String,
        val seed: ByteArray,
        val salt: ByteArray
    )

    data class ProfileSeedAndSalt(
        val seed: ByteArray,
        val salt: ByteArray
    )

    data class ProfileOrganizationIdAndSalt(
        val organizationId: String,
        val salt: ByteArray
    )

    data class ProfileUserIdSeedAndSalt(
            val userId: String,
            val seed: ByteArray,
            val salt: ByteArray)

    data class ProfileDataForUploadingPublicKey(
        val userId: String,
        val organizationId: String,
        val seed: ByteArray,
        val salt: ByteArray
    )

    data class ProfileIdAndName(
        val id: Long,
        val name: String
    )
}
