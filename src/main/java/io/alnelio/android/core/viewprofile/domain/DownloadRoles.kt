/*
 * Defines the roles-download call: a profile ID and PIN go in. Success with role names and public
 * IDs, a wrong-PIN result or an error message comes out.
 */
package io.alnelio.android.core.viewprofile.domain

interface DownloadRoles {

    data class DownloadRolesRequest(val profileId:Long,val profiePin:String)
    suspend operator fun invoke(downloadRolesRequest: DownloadRolesRequest): DownloadRolesResult

    sealed class DownloadRolesResult{

        object PinIsIncorrect: DownloadRolesResult()

        data class Success (
            val roles: List<String>,
            val rolePublicId: List<String>
            ):DownloadRolesResult()


        data class Error(val message:String):DownloadRolesResult()
    }
}
