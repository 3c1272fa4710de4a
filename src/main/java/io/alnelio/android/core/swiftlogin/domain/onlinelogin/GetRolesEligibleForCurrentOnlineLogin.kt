/*
 * Declares a use case that takes a profile id and returns a sealed result: a list of roles with
 * name, public id and private key, NoRoleFound, or an error message.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

interface GetRolesEligibleForCurrentOnlineLogin{

    data class GetRoleRequest(
        val profileId: Long
    )
    sealed class GetRoleResult {
        data class Success(
            var roles: List<RoleEligibleForOnlineLogin>
        ): GetRoleResult(){
            data class RoleEligibleForOnlineLogin(
                val roleName: String,
                val rolePublicId: String,
                val rolePrivateKey: String
            )
        }
        object NoRoleFound : GetRoleResult()
        data class Error(val message: String): GetRoleResult()
    }

    /**
     * The operator form lets callers invoke an instance like a function.
     */
    suspend operator fun invoke(getRoleRequest: GetRoleRequest): GetRoleResult
}
