/*
 * Declares the contract for fetching a user's OSM SMS and mail codes and for disabling a profile's
 * auto-OSM, each reporting its outcome as a sealed Success or Error result.
 */
package io.alnelio.android.core.addprofile.domain

interface AutoOSM {
    sealed class AutoOSMResult {
        data class Success(val smsCode: String, val mailCode: String) : AutoOSMResult()
        data class Error(val message: String) : AutoOSMResult()
    }

    sealed class disableOSMResult {
        data class Success(val userId: String, val onscreenCode: String) : disableOSMResult()
        data class Error(val message: String) : disableOSMResult()
    }
    data class DownloadOSMRequest(
        val userID: String,
        val onScreenCode: String,
        val autoOSMProfileToken: String,
    )

    /**
     * As an operator function, an instance is called like a function, e.g. autoOSM(request).
     */
    suspend operator fun invoke(downloadOSMRequest: DownloadOSMRequest): AutoOSMResult
    suspend fun disableOSM(profileID: Long, profilePin: String): disableOSMResult
}
