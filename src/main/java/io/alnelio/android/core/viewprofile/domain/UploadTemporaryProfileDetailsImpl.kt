/*
 * Runs three remote profile operations: uploading temporary profile details, activating a profile
 * and deactivating it. Each one loads the stored profile record and derives a key from the
 * caller's PIN and the record's salt. It uses that key to decrypt the stored seed and turns the
 * seed into a PID token. It then sends one request through TemporaryProfileDetailsRequestor. The
 * requestor's outcome is mapped to the caller's result type, and a DecryptionException is reported
 * as PinIsIncorrect. All work runs on workDispatcher rather than the caller's context.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider

import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails.ActivateProfileRequest
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails.ActivateProfileResult
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails.DeActivateProfileRequest
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails.UploadTemporaryProfileDetailsRequest
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails.UploadTemporaryProfileDetailsResult
import io.alnelio.android.core.viewprofile.domain.UploadTemporaryProfileDetails.deActivateProfileResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * datasetDatabase is read only by the upload path, and workDispatcher defaults to
 * Dispatchers.Default when none is injected.
 */
class UploadTemporaryProfileDetailsImpl(
    private val profileDatabase: ProfileDatabase,
    private val datasetDatabase: DatasetDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val temporaryProfileDetailsRequestor: TemporaryProfileDetailsRequestor,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : UploadTemporaryProfileDetails {
    /**
     * Upload path: unlocks the seed, then decrypts every dataset of the profile and sends them
     * together with the token, the socketID and the host name.
     */
    override suspend operator fun invoke(
        uploadTemporaryProfileDetailsRequest: UploadTemporaryProfileDetailsRequest,
    ) = withContext(workDispatcher) {
        try {
            // If this lookup throws anything other than DecryptionException, the general catch
            // below turns it into Error.
            val profileData =
                profileDatabase.getProfileDataForUploadingPublicKey(uploadTemporaryProfileDetailsRequest.profileId)
            // The key depends on both PIN and salt, so a wrong PIN is only noticed when decrypt
            // throws DecryptionException below.
            val encryptionKey =
                profileEncryptionKeyProvider.get(
                    uploadTemporaryProfileDetailsRequest.profilePin,
                    profileData.salt
                )
            // The seed is decrypted before any dataset is read, so a wrong PIN fails here without
            // touching datasetDatabase; Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            val encryptionSeed = String(
                profileDataEncryption.decrypt(
                    encryptionKey,
                    profileData.seed
                )
            )
            val datasets =
                datasetDatabase.getProfileDatasetDataByProfileId(uploadTemporaryProfileDetailsRequest.profileId)

            // The same key decrypts each dataset, and copy keeps every other field. If one dataset
            // fails, the whole upload returns PinIsIncorrect. With no datasets, requiredDatasets
            // is an empty list.
            val decryptedDatasets = datasets.map {
                it.copy(data = profileDataEncryption.decrypt(encryptionKey, it.data))
            }

            // All three operations derive the token from the seed in this same way.
            val encodedToken = PidToken.generate(encryptionSeed)
            val request = TemporaryProfileDetailsRequestor.TemporaryProfileDetailsRequest(
                organizationId = profileData.organizationId,
                userId = profileData.userId,
                pidToken = encodedToken,
                requiredDatasets = decryptedDatasets,
                socketID = uploadTemporaryProfileDetailsRequest.temporaryProfileData.socketID,
                Hoastname = uploadTemporaryProfileDetailsRequest.temporaryProfileData.hostName
            )
            when (val result = temporaryProfileDetailsRequestor.request(request)) {
                // Success is matched by equality, while Error is matched by type so that its
                // message can be passed on.
                TemporaryProfileDetailsRequestor.TemporaryProfileDetailsResult.Success -> UploadTemporaryProfileDetailsResult.Success
                is TemporaryProfileDetailsRequestor.TemporaryProfileDetailsResult.Error -> UploadTemporaryProfileDetailsResult.Error(result.message)
            }
        } catch (_: ProfileDataEncryption.DecryptionException) {
            // This catch must stay above the general Exception catch, or a wrong PIN would be
            // reported as a generic Error.
            UploadTemporaryProfileDetailsResult.PinIsIncorrect
        } catch (error: Exception) {
            // toString gives the exception's class name and message, which becomes the Error text.
            UploadTemporaryProfileDetailsResult.Error(error.toString())
        }
    }

    /**
     * Activation repeats the unlock steps of invoke but reads no datasets; it sends the request's
     * publicId as osmPublicID.
     */
    override suspend fun activateProfile(request: ActivateProfileRequest) =
        withContext(workDispatcher) {
            try {
                val profileData =
                    profileDatabase.getProfileDataForUploadingPublicKey(request.profileId)
                val encryptionKey = profileEncryptionKeyProvider.get(
                    request.profilePin,
                    profileData.salt
                )
                val encryptionSeed = String(
                    profileDataEncryption.decrypt(encryptionKey, profileData.seed)
                )
                val encodedToken = PidToken.generate(encryptionSeed)

                val temporaryRequest = TemporaryProfileDetailsRequestor.ProfileActivationRequest(
                    organizationId = profileData.organizationId,
                    userId = profileData.userId,
                    pidToken = encodedToken,
                    osmPublicID = request.temporaryProfileData.publicId
                )

                // Both requestor outcomes are matched by type and mapped one-to-one onto
                // ActivateProfileResult.
                when (val result = temporaryProfileDetailsRequestor.ProfileActivation(
                    profileActivationRequest = temporaryRequest
                )) {
                    is TemporaryProfileDetailsRequestor.profileActivationResult.Success -> ActivateProfileResult.Success
                    is TemporaryProfileDetailsRequestor.profileActivationResult.Error -> ActivateProfileResult.Error(
                        result.message
                    )
                }

            } catch (_: ProfileDataEncryption.DecryptionException) {
                // As in invoke, decryption failure maps to PinIsIncorrect and must be caught
                // before the general Exception.
                ActivateProfileResult.PinIsIncorrect
            } catch (error: Exception) {
                ActivateProfileResult.Error(message = error.toString())
            }
        }

    /**
     * Deactivation mirrors activation step for step, but only DecryptionException is turned into a
     * result here.
     */
    override suspend fun deActivateProfile(deActivateProfileRequest: DeActivateProfileRequest): deActivateProfileResult =
        withContext(workDispatcher) {
            try {
                val profileData =
                    profileDatabase.getProfileDataForUploadingPublicKey(deActivateProfileRequest.profileId)
                val encryptionKey =
                    profileEncryptionKeyProvider.get(
                        deActivateProfileRequest.profilePin,
                        profileData.salt
                    )
                val encryptionSeed = String(
                    profileDataEncryption.decrypt(
                        encryptionKey,
                        profileData.seed
                    )
                )

                val encodedToken = PidToken.generate(encryptionSeed)

                val temporaryRequest =
                    TemporaryProfileDetailsRequestor.ProfileDeActivationRequest(
                        organizationId = profileData.organizationId,
                        userId = profileData.userId,
                        pidToken = encodedToken,
                        osmPublicID = deActivateProfileRequest.temporaryProfileData.publicId
                    )
                // The requestor's deactivation outcome maps onto deActivateProfileResult, and the
                // Error message is passed through unchanged.
                when (val result = temporaryProfileDetailsRequestor.ProfileDeActivation(
                    profileDeActivationRequest = temporaryRequest
                )) {
                    is TemporaryProfileDetailsRequestor.profileDeActivationResult.Success -> deActivateProfileResult.Success
                    is TemporaryProfileDetailsRequestor.profileDeActivationResult.Error -> deActivateProfileResult.Error(
                        result.message
                    )
                }
            } catch (_: ProfileDataEncryption.DecryptionException) {
                // A seed that fails to decrypt with the PIN-derived key is reported as
                // PinIsIncorrect.
                deActivateProfileResult.PinIsIncorrect
            }
        }
}
