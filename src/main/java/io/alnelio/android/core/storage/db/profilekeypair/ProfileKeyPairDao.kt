/*
 * Room data-access interface for the ProfileKeyPairEntity table: it inserts key rows and reads
 * keys or the public_key_uploaded flag by profile_id, mapping partial selects into small result
 * classes.
 */
package io.alnelio.android.core.storage.db.profilekeypair

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import io.alnelio.android.core.storage.db.profilekeypair.dto.ProfileKeyPair
import io.alnelio.android.core.storage.db.profilekeypair.dto.ProfileKeyPairStatus
import io.alnelio.android.core.storage.db.profilekeypair.dto.ProfilePublicKeyUploadStatus

@Dao
interface ProfileKeyPairDao {

    /**
     * The profile_id index is not unique, so LIMIT 1 returns just one row when a profile has
     * several.
     */
    @Query("Select profile_id,private_key,public_key From ProfileKeyPairEntity Where profile_id = :profileId LIMIT 1")
    fun getProfileKeyPair(profileId: Long): ProfileKeyPair

    @Query("Select private_key From ProfileKeyPairEntity Where profile_id = :profileId LIMIT 1")
    fun getProfilePrivateKey(profileId: Long): ByteArray

    /**
     * Returns null when no row matches; getProfileKeyPairStatus reads the same column into a
     * different result class.
     */
    @Query("Select public_key_uploaded From ProfileKeyPairEntity Where profile_id = :profileId LIMIT 1")
    fun getUploadStatusOfProfilePublicKey(profileId: Long): ProfilePublicKeyUploadStatus?

    @Query("UPDATE ProfileKeyPairEntity Set public_key_uploaded = :status Where profile_id = :profileId")
    fun setProfilePublicKeyUploadStatus(profileId: Long, status: Boolean)

    @Insert
    fun insert(profileKeyPairEntity: ProfileKeyPairEntity)

    @Query("Select public_key_uploaded From ProfileKeyPairEntity Where profile_id = :profileId LIMIT 1")
    fun getProfileKeyPairStatus(profileId: Long): ProfileKeyPairStatus?
}
