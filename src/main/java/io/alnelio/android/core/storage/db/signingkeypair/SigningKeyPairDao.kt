/*
 * Room data-access interface for SigningKeyPairEntity rows, looked up by key_id for single values
 * or by profile_id for lists and counts.
 */
package io.alnelio.android.core.storage.db.signingkeypair

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.alnelio.android.core.storage.db.signingkeypair.dto.SigningKeyPair

@Dao
interface SigningKeyPairDao {

    @Query("Select private_key From SigningKeyPairEntity Where key_id = :keyId LIMIT 1")
    fun getProfilePrivateKey(keyId: String): ByteArray

    /**
     * The nullable results here are null when no row has the given key_id.
     */
    @Query("Select secret_key_ring From SigningKeyPairEntity Where key_id= :keyId  LIMIT 1 ")
    fun getProfilleSecretKeyRing(keyId: String): ByteArray?

    @Query("Select profile_id From SigningKeyPairEntity Where key_id= :keyId LIMIT 1")
    fun getProfileId(keyId: String): Long?

    @Query("DELETE FROM SigningKeyPairEntity WHERE key_id=:keyId")
    fun deleteSigningKey(keyId: String)

    /**
     * Returns the row id Room assigned to the inserted entity.
     */
    @Insert
    fun insert(signingKeyPairEntity: SigningKeyPairEntity):Long

    /**
     * Returns every row of the profile, or an empty list if there is none; getCountOfKeys counts
     * the same rows.
     */
    @Query("Select profile_id,key_id,private_key,public_key,secret_key_ring From SigningKeyPairEntity Where profile_id = :profileId")
    fun getsigningtKeyPair(profileId: Long): List<SigningKeyPair>

    @Query("Select count(*) From SigningKeyPairEntity Where profile_id = :profileId")
    fun getCountOfKeys(profileId: Long):Int
}
