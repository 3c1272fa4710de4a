/*
 * Looks up the roles stored for a profile and maps each one to the result type declared by the
 * interface, on a background dispatcher. An empty lookup becomes NoRoleFound, and any thrown
 * exception is caught and returned as Error.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

import io.alnelio.android.core.common.domain.ProfileRoleDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetRolesEligebleForCurrentOnlineLoginImpl(
    private val profileRoleDatabase: ProfileRoleDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
): GetRolesEligibleForCurrentOnlineLogin {
    override suspend fun invoke(getRoleRequest: GetRolesEligibleForCurrentOnlineLogin.GetRoleRequest): GetRolesEligibleForCurrentOnlineLogin.GetRoleResult {
        // Runs the lookup on workDispatcher, which is Dispatchers.Default unless another one is
        // injected.
        return withContext(workDispatcher) {
            try{
                val roleList = profileRoleDatabase.getRole(getRoleRequest.profileId).map {
                    GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Success.RoleEligibleForOnlineLogin(it.role_name, it.role_public_id, it.role_private_key)
                }
                // A profile with no stored roles yields NoRoleFound, so a Success returned from
                // here holds at least one role.
                if(roleList.isEmpty()){
                    GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.NoRoleFound
                }else{
                    GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Success(roleList)
                }
            }catch (e: Exception){
                e.printStackTrace()
                // Uses a fixed message when the exception has no localized message.
                GetRolesEligibleForCurrentOnlineLogin.GetRoleResult.Error(e.localizedMessage ?: "Failed to load roles")
            }
        }
    }
}
