/*
 * Suspending Room access to profile_role rows, each query filtered by the owning profile id.
 */
package io.alnelio.android.core.storage.db.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.alnelio.android.core.storage.db.profile.dto.ProfileRoleAndRolePublicId

@Dao
interface ProfileRoleDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(profileRoleEntity: ProfileRoleEntity): Long

    @Query(
        "SELECT role_public_id FROM profile_role WHERE profile_id = :profileId"
    )
    /**
     * Returns an empty list when the profile has no roles; getRoleDetails and getRoleName behave
     * the same way.
     */
    suspend fun getRolePublicId(profileId:Long): List<String>

    @Query( "SELECT role_name,role_public_id,role_private_key FROM profile_role WHERE profile_id = :profileId")
    suspend fun getRoleDetails(profileId:Long): List<ProfileRoleAndRolePublicId>

    /**
     * Removes every role row of the profile in one statement. Deleting the profile itself does not
     * do this.
     */
    @Query("DELETE FROM profile_role WHERE profile_id =:profileId")
    suspend fun deleteRecords(profileId:Long)

    @Query("SELECT role_name FROM profile_role WHERE profile_id =:profileId")
    suspend fun getRoleName(profileId:Long): List<String>


}
