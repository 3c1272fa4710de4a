/*
 * Declares suspend storage for signing key pairs, where one profile may hold several, as
 * getCountOfKeys and the list from getsigningkeypair show.
 */
package io.alnelio.android.core.common.domain

interface SigningKeyPairDatabase {

    suspend fun save(signingKeyPair: SigningKeyPair)

    suspend fun getCountOfKeys(profileId: Long): Int

    suspend fun getsigningkeypair(profileId: Long): List<SigningKeyPair>

    suspend fun getSecretKeyRing(keyId: String): ByteArray?

    suspend fun getProfileId( keyId: String): Long?

    suspend fun deleteSigningKey( keyId: String )

    /**
     * This lookup is keyed by the string keyId, not by profile id.
     */
    suspend fun getPrivateKey(keyId: String): ByteArray?


    data class SigningKeyPair(
        val profileId: Long,
        val privateKey: ByteArray,
        val publicKey: ByteArray,
        val keyId:String,
        val secretKeyRing: ByteArray
    )

}
