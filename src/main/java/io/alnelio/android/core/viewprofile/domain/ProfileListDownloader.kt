/*
 * Declares a suspending download of a profile list for a user ID and signature. It returns either
 * the profiles or an error message.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.viewprofile.ui.tempProfile

interface ProfileListDownloader {
    sealed class ProfileListDownloadResult {
        data class Success(val profileData: List<tempProfile>): ProfileListDownloadResult()
        data class Error(val message: String): ProfileListDownloadResult()
    }

    data class ProfileListDownloadRequest (
        val userID: String,
        val signature: String
    )

    /**
     * Callers branch on the sealed result instead of catching exceptions.
     */
    suspend fun download(profileListDownloadRequest: ProfileListDownloadRequest): ProfileListDownloadResult

}
