/*
 * Declares the contract for downloading SMS and mail codes for a user and for turning off auto
 * OSM. Each call returns a sealed result that is either an Error carrying a message or a Success
 * carrying its payload.
 */
package io.alnelio.android.core.addprofile.domain

interface OSMDownloader {

    suspend fun download(
        osmDownloadRequest: OSMDownloadRequest,
    ): OSMDownloadResult

    /**
     * Takes the identifiers and token as separate arguments rather than a request object. On
     * success it returns a user id and an on-screen code.
     */
    suspend fun disableAutoOSM(
        userID: String,
        organizationId: String,
        pidToken: String,
    ): DisableAutoOSMResult

    data class OSMDownloadRequest(
        val userID: String,
        val onScreenCode: String,
        val autoOSMProfileToken: String,
    )

    sealed class OSMDownloadResult {
        data class Error(val message: String) : OSMDownloadResult()
        data class Success(
            val smsCode: String,
            val mailCode: String,
        ) : OSMDownloadResult()
    }

    sealed class DisableAutoOSMResult {
        data class Error(val message: String) : DisableAutoOSMResult()
        data class Success(
            val userId: String,
            val onscreenCode: String,
        ) : DisableAutoOSMResult()
    }
}
