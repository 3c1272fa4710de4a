/*
 * Runs both lookups on a worker dispatcher, first display details and then key pair status, each
 * keyed by the request's profileId, and wraps them in Success. Any exception turns into Error.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ViewProfileImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileKeyPairDatabase: ProfileKeyPairDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewProfile {

    override suspend operator fun invoke(
        viewProfileRequest: ViewProfile.ViewProfileRequest
    ) : ViewProfile.ViewProfileResult = withContext(workDispatcher) {
        try {
            val result = profileDatabase.getProfileDisplayDetails(
                profileId = viewProfileRequest.profileId
            )
            val status = profileKeyPairDatabase.getProfileKeyPairStatus(
                profileId = viewProfileRequest.profileId
            )
            // If either lookup returns null, the !! throws, and the catch below reports Error
            // instead of Success.
            return@withContext ViewProfile.ViewProfileResult.Success(
                result!!,
                status!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // Uses a fixed message when the exception carries no localized message.
            return@withContext ViewProfile.ViewProfileResult.Error(e.localizedMessage ?: "Failed to load profile")
        }
    }
}
