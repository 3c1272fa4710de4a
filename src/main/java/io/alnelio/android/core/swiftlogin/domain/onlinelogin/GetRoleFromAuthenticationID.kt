/*
 * Contract for turning an authentication ID into role public IDs; callers invoke it like a
 * function and branch on Success, which carries the list, or Error, which carries a message.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

interface GetRoleFromAuthenticationID {
    suspend operator fun invoke(getRolesFromAuthenticationIDRequest: GetRolesFromAuthenticationIDRequest): GetRolesFromAuthenticationIDResult

    data class GetRolesFromAuthenticationIDRequest(
        var authenticationID:String
    )

    sealed class GetRolesFromAuthenticationIDResult {
        data class Success(val rolePublicID: List<String>):GetRolesFromAuthenticationIDResult()
        data class Error(val message:String):GetRolesFromAuthenticationIDResult()
    }

}
