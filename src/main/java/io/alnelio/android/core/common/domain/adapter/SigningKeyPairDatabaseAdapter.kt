/*
 * Implements SigningKeyPairDatabase by forwarding each call to SigningKeyPairDao, with no state
 * besides the DAO. Writes turn the domain SigningKeyPair into a SigningKeyPairEntity, and list
 * reads map the DAO's dto SigningKeyPair rows back to the domain type. Lookups by profile id,
 * count, private key and secret key ring pass the DAO's results through unchanged.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.SigningKeyPairDatabase
import io.alnelio.android.core.storage.db.signingkeypair.SigningKeyPairDao
import io.alnelio.android.core.storage.db.signingkeypair.SigningKeyPairEntity
import io.alnelio.android.core.storage.db.signingkeypair.dto.SigningKeyPair

class SigningKeyPairDatabaseAdapter(private val signingKeyPairDao: SigningKeyPairDao) :
    SigningKeyPairDatabase {
    override suspend fun save(signingKeyPair: SigningKeyPairDatabase.SigningKeyPair) {
        signingKeyPairDao.insert(signingKeyPair.toRoomEntity())


    }

    override suspend fun getsigningkeypair(profileId: Long): List<SigningKeyPairDatabase.SigningKeyPair> {

        // Each returned row is converted one by one, so an empty DAO list gives an empty list.
        return signingKeyPairDao.getsigningtKeyPair(profileId).map { it.toDomainModel() }
    }

    override suspend fun getCountOfKeys(profileId: Long): Int {
        return signingKeyPairDao.getCountOfKeys(profileId);
    }

    /**
     * The nullable result passes through, so callers get null whenever the DAO finds none.
     */
    override suspend fun getProfileId(keyId: String): Long? {
        return signingKeyPairDao.getProfileId(keyId);
    }

    override suspend fun getPrivateKey(keyid: String): ByteArray {
        return signingKeyPairDao.getProfilePrivateKey(keyid);
    }

    override suspend fun getSecretKeyRing(keyId: String): ByteArray? {
        return signingKeyPairDao.getProfilleSecretKeyRing(keyId)
    }

    override suspend fun deleteSigningKey(keyId: String) {
        signingKeyPairDao.deleteSigningKey(keyId)
    }


    companion object {
        /**
         * Field-by-field copy into the Room entity; the domain publicKey lands in the entity's
         * lowercase publickey parameter.
         */
        private fun SigningKeyPairDatabase.SigningKeyPair.toRoomEntity()
                : SigningKeyPairEntity {
            return SigningKeyPairEntity(
                profileId = profileId,
                publickey = publicKey,
                privateKey = privateKey,
                keyId = keyId,
                secretKeyRing = secretKeyRing
            )

        }


        /**
         * Reads come back as the imported dto SigningKeyPair, not the entity, so writing and
         * reading use two different converters.
         */
        private fun SigningKeyPair.toDomainModel(): SigningKeyPairDatabase.SigningKeyPair {
            return SigningKeyPairDatabase.SigningKeyPair(
                profileId = this.profileId,
                privateKey = this.privateKey,
                publicKey = this.publicKey,
                keyId = this.keyId,
                secretKeyRing = this.secretKeyRing

            )

        }
    }
}
