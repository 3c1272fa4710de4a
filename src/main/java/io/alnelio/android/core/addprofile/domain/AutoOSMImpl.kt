/*
 * Implements AutoOSM by delegating to OSMDownloader and mapping its results onto AutoOSM's own
 * Success and Error types. Both operations run on workDispatcher and turn any Exception into an
 * Error carrying the localized message or a fixed fallback text. Disabling first loads the stored
 * profile data, derives a key from the PIN and salt, and decrypts the seed into a PID token. It
 * then asks the downloader to disable auto-OSM for that user and organization.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoOSMImpl(
    private val osmDownloader: OSMDownloader,
    private val profileDatabase: ProfileDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoOSM {
    override suspend fun invoke(downloadOSMRequest: AutoOSM.DownloadOSMRequest): AutoOSM.AutoOSMResult {
        // withContext suspends the caller until the block finishes on workDispatcher and returns
        // the block's value, so the try/catch expression is the result.
        return withContext(workDispatcher) {
            try {
                with(downloadOSMRequest) {
                    osmDownloader.download(
                        OSMDownloader.OSMDownloadRequest(
                            userID = userID,
                            onScreenCode = onScreenCode,
                            autoOSMProfileToken = autoOSMProfileToken
                        )
                    ).let {
                        // Each downloader outcome is copied field by field: both codes on success,
                        // only the message on error.
                        when (it) {
                            is OSMDownloader.OSMDownloadResult.Success -> {
                                AutoOSM.AutoOSMResult.Success(
                                    smsCode = it.smsCode,
                                    mailCode = it.mailCode,
                                )
                            }
                            is OSMDownloader.OSMDownloadResult.Error -> {
                                AutoOSM.AutoOSMResult.Error(
                                    message = it.message
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The fixed text covers exceptions whose localized message is null.
                AutoOSM.AutoOSMResult.Error(e.localizedMessage ?: "Cannot download OSM codes")
            }
        }
    }

    override suspend fun disableOSM(profileID: Long, profilePin: String): AutoOSM.disableOSMResult {
        return withContext(workDispatcher) {
            try {
                // An exception from loading, key derivation, decryption or the network call ends
                // in the catch below, so callers receive Error instead.
                val profileData = profileDatabase.getProfileDataForUploadingPublicKey(profileID)
                // The key comes from the PIN together with the salt stored for this profile, and
                // decrypting the seed only works if both match what encrypted it.
                val key = profileEncryptionKeyProvider.get(
                   profilePin,
                   profileData.salt
                )
                // The profile token is derived from the decrypted profile seed
                val token = PidToken.generate(
                    String(
                        profileDataEncryption.decrypt(
                            key = key,
                            encryptedProfileData = profileData.seed,
                        )
                    )
                )
                // The user and organization IDs come from the stored profile data; the caller
                // supplies only profileID and PIN.
                when (val result = osmDownloader.disableAutoOSM(
                    userID = profileData.userId,
                    organizationId = profileData.organizationId,
                    pidToken = token
                )) {
                    is OSMDownloader.DisableAutoOSMResult.Success -> {
                        // The downloader's userId and onscreenCode are passed on positionally, in
                        // that order.
                        AutoOSM.disableOSMResult.Success(
                            result.userId, result.onscreenCode
                        )
                    }
                    is OSMDownloader.DisableAutoOSMResult.Error ->
                        AutoOSM.disableOSMResult.Error(
                            message = result.message
                        )
                }

            } catch (e: Exception) {
                AutoOSM.disableOSMResult.Error(e.localizedMessage ?: "Failed to Disable autoOSM Token")
            }
        }
    }
}
