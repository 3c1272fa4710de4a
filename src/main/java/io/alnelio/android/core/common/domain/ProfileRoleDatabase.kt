/*
 * Declares suspend storage operations for the roles held by a profile, with all lookups and
 * deletion keyed by profile id.
 */
package io.alnelio.android.core.common.domain

interface ProfileRoleDatabase {

    suspend fun deleteRecords (profileId: Long)

    suspend fun save(profileRole: ProfileRole) :Long

    /**
     * These lookups return nullable lists, while getRole returns a non-null list.
     */
    suspend fun getRolePublicId(profileId: Long): List<String>?

    suspend fun getRoleName(profileId: Long): List<String>?

    suspend fun getRole(profileId: Long): List<profileroleandrolepublicid>

    data class ProfileRole(
        val id: Long = 0L,
        val profileid: Long=0,
        val role_name:String,
        val role_public_id: String,
        val role_private_key:String
    )

    /**
     * Holds the role fields of ProfileRole without id and profileid, as returned by getRole.
     */
    data class profileroleandrolepublicid(
        val role_name:String,
        val role_public_id: String,
        val role_private_key:String

    )

}
