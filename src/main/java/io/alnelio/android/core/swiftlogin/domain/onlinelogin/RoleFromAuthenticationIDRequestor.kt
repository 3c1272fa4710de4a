package io.alnelio.android.core.swiftlogin.domain.onlinelogin

/**
 * Downloads the public ids of the roles related to an authentication id
 */
interface RoleFromAuthenticationIDRequestor {

    suspend fun download(roleFromAuthenticationIDRequest: RoleFromAuthenticationIDRequest): RoleFromAuthenticationIDResult

    sealed class RoleFromAuthenticationIDResult {
        /**
         * The type sets no minimum size, so a Success may carry an empty list.
         */
        data class Success(val rolePublicID: List<String>) : RoleFromAuthenticationIDResult()

        data class Error(val message: String) : RoleFromAuthenticationIDResult()
    }

    /**
     * Only the authentication id is sent.
     */
    data class RoleFromAuthenticationIDRequest(val authenticationId: String)
}
