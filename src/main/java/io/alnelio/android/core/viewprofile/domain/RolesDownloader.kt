package io.alnelio.android.core.viewprofile.domain

interface RolesDownloader {

    suspend fun download(rolesDownloadRequest: RolesDownloadRequest): RolesDownloadResult

    /**
     * Sealed, so a when over the result can cover Success and Error exhaustively, with no else
     * branch needed.
     */
    sealed class RolesDownloadResult {
        data class Success(val Roles: List<String>, val RolePublicId: List<String>, val RolePrivateKey: List<String>) : RolesDownloadResult()
        data class Error(val message: String) : RolesDownloadResult()
    }

    data class RolesDownloadRequest
        /**
         * @param userID User pidID UserID as on the server.
         * @param organizationId Organization Id as on the Server.
         * @param pidToken The pid Token string.
         **/

    (
        val userID: String,
        val organizationId: String,
        val pidToken:String,
        )
}
