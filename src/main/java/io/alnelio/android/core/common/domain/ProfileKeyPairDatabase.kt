/*
 * Declares the suspend storage contract for a profile's key pair, looked up by profile id, plus a
 * separate flag recording whether its public key was uploaded. The nullable getters let callers
 * handle a profile that has nothing stored.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus

interface ProfileKeyPairDatabase {

    suspend fun save(profileKeyPair: ProfileKeyPair)

    suspend fun getProfileKeyPair(profileId: Long): ProfileKeyPair?

    suspend fun getProfilePrivateKey(profileId: Long): ByteArray?

    suspend fun getProfileKeyPairStatus(profileId: Long): ProfileKeyPairStatus?

    suspend fun getUploadStatusOfProfilePublicKey(profileId: Long): ProfilePublicKeyUploadStatus?

    suspend fun setProfilePublicKeyStatusAsUploaded(profileId: Long)

    /**
     * Because the keys are ByteArray, the generated equals and hashCode compare array references,
     * not contents.
     */
    data class ProfileKeyPair(
        val profileId: Long,
        val privateKey: ByteArray,
        val publicKey: ByteArray,
    )

    data class ProfilePublicKeyUploadStatus(
        val uploaded: Boolean
    )

}
