package io.alnelio.android.core.swiftlogin.domain.onlinelogin

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [GetRoleFromAuthenticationID] for fetching roles from authentication ID.
 *
 * This use case:
 * - Executes work on the provided [workDispatcher] (default Dispatchers.Default)
 * - Delegates fetching to [RoleFromAuthenticationIDRequestor]
 * - Maps [RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Success] to [GetRolesFromAuthenticationIDResult.Success]
 * - Maps [RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Error] to [GetRolesFromAuthenticationIDResult.Error]
 * - Prints the stack trace of unexpected exceptions
 * - Emits [GetRolesFromAuthenticationIDResult.Error] with the exception message, or a default one, if an unexpected exception occurs
 */
class GetRoleFromAuthenticationIDImpl (
    private val roleFromAuthenticationIDRequestor: RoleFromAuthenticationIDRequestor,
    private val workDispatcher:CoroutineDispatcher=Dispatchers.Default
) : GetRoleFromAuthenticationID {
    /**
     * The authentication ID is passed on unchanged; a blank value is not rejected here.
     */
    override suspend operator fun invoke(getRolesFromAuthenticationIDRequest: GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDRequest): GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDResult =withContext(workDispatcher) {
        try {
            val downloadRolesFromAuthenticationIDResult =
                roleFromAuthenticationIDRequestor.download(
                    RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDRequest(
                        authenticationId = getRolesFromAuthenticationIDRequest.authenticationID,
                    )
                )
            // This when is the value of the block, so it must stay exhaustive. A new requestor
            // result type needs its own branch here before this compiles.
            when (downloadRolesFromAuthenticationIDResult) {
                is RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Success -> GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDResult.Success(
                    rolePublicID = downloadRolesFromAuthenticationIDResult.rolePublicID
                )

                is RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Error -> GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDResult.Error(
                    message = downloadRolesFromAuthenticationIDResult.message
                )
            }
        } catch (e:Exception){
            e.printStackTrace()
            // Only exceptions reach this point. An Error returned by the requestor keeps its own
            // message and is never replaced by the fallback text.
            GetRoleFromAuthenticationID.GetRolesFromAuthenticationIDResult.Error(
                message = e.localizedMessage?:"Unable to fetch roles from AuthenticationID"
            )
        }
    }
}
