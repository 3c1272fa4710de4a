/*
 * Fetches a profile list for a stored profile. It reads the profile's user id and its dataset
 * signature from two local databases, then passes both to the downloader. The downloader's Success
 * or Error is mapped onto the matching GetProfileList result. The work runs on workDispatcher, and
 * any exception thrown along the way is returned as an Error result instead of propagating.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.ProfileDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetProfileListImpl(
    private val profileListDownloader: ProfileListDownloader,
    private val datasetDatabase: DatasetDatabase,
    private val profileDatabase: ProfileDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : GetProfileList {

    override suspend operator fun invoke(
        getProfileListRequest: GetProfileList.GetProfileListRequest
    ): GetProfileList.GetProfileListResult = withContext(workDispatcher) {
        try {
            val profileDataForUploadingPublicKey = profileDatabase
                .getProfileDataForUploadingPublicKey(getProfileListRequest.profileID)
            val signature = datasetDatabase
                .getProfileDatasetSignatureByProfileId(getProfileListRequest.profileID)
            // When no signature is stored, signature!! throws; the catch below turns that into an
            // Error result.
            when (val result = profileListDownloader.download(ProfileListDownloader.ProfileListDownloadRequest(profileDataForUploadingPublicKey.userId, signature!!))) {
                is ProfileListDownloader.ProfileListDownloadResult.Success ->
                    GetProfileList.GetProfileListResult.Success(result.profileData)
                is ProfileListDownloader.ProfileListDownloadResult.Error ->
                    GetProfileList.GetProfileListResult.Error(result.message)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If the exception carries no localized message, the fixed fallback text is used
            // instead.
            GetProfileList.GetProfileListResult.Error(e.localizedMessage ?: "Failed to load profile list")
        }
    }
}
