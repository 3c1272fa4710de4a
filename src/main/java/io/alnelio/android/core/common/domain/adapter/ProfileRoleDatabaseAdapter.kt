/*
 * Connects the domain ProfileRoleDatabase interface to the Room ProfileRoleDao, storing the role
 * records linked to a profile id. Reads return role names, public ids or full role details for one
 * profile, and deleteRecords clears them by that same id. Mapping in both directions happens in
 * the companion-object extensions, which copy the fields by position or name.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.ProfileRoleDatabase
import io.alnelio.android.core.storage.db.profile.ProfileRoleDao
import io.alnelio.android.core.storage.db.profile.ProfileRoleEntity
import io.alnelio.android.core.storage.db.profile.dto.ProfileRoleAndRolePublicId

class ProfileRoleDatabaseAdapter(
    private val profileRoleDao: ProfileRoleDao
) : ProfileRoleDatabase {
    /**
     * Returns the Long from the DAO insert without interpreting it.
     */
    override suspend fun save(profileRole: ProfileRoleDatabase.ProfileRole): Long {
        return profileRoleDao.insert(profileRole.toRoomEntity())
    }

    override suspend fun getRoleName(profileId: Long): List<String> {
        return profileRoleDao.getRoleName(profileId)
    }

    override suspend fun getRolePublicId(profileId: Long): List<String> {
        return profileRoleDao.getRolePublicId(profileId)
    }

    override suspend fun deleteRecords(profileId: Long) {
        profileRoleDao.deleteRecords(profileId)
    }

    /**
     * Each DAO row becomes the domain role type carrying name, public id and private key.
     */
    override suspend fun getRole(profileId: Long): List<ProfileRoleDatabase.profileroleandrolepublicid> {
        return profileRoleDao.getRoleDetails(profileId).map { it.toDomaninModel() }
    }

    companion object {
        /**
         * The named arguments mirror the entity's parameter names exactly, including profileid and
         * the underscored fields.
         */
        private fun ProfileRoleDatabase.ProfileRole.toRoomEntity(): ProfileRoleEntity {
            return ProfileRoleEntity(
            profileid =profileid,
            role_name = role_name,
            role_public_id = role_public_id,
            role_private_key = role_private_key
            )
        }

        private fun ProfileRoleAndRolePublicId.toDomaninModel():
                ProfileRoleDatabase.profileroleandrolepublicid {
            // Maps by position, in the order role name, public id, private key. Reordering them
            // would still compile, because the same field names can have the same types.
            return ProfileRoleDatabase.profileroleandrolepublicid(role_name,
                role_public_id,
                role_private_key)
        }
    }
}
