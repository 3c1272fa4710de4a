/*
 * Registers a device push token for a stored profile by unlocking its data with the PIN and
 * sending derived identifiers to the registration gateway. A key built from the PIN and the stored
 * salt decrypts both the profile seed and the primary dataset. The seed becomes a PID token, and
 * the dataset supplies the corporate email. The gateway's outcome is mapped onto this use case's
 * result type, and exceptions come back as results instead of being thrown.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.dto.PrimaryDataset

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PushNotificationRegisterImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val profileRegistrationGateway: ProfileRegistrationGateway,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val datasetDatabase: DatasetDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : PushNotificationRegister {
    override suspend operator fun invoke(pushNotificationRegisterRequest: PushNotificationRegister.PushNotificationRegisterRequest): PushNotificationRegister.PushNotificationRegisterResult {
        // All database reads, key derivation and decryption run on workDispatcher, which is
        // Dispatchers.Default unless the constructor is given another dispatcher.
        return withContext(workDispatcher) {
            try {
                val profileData = profileDatabase.getProfileDataForUploadingPublicKey(pushNotificationRegisterRequest.profileId)
                // The key comes from the PIN together with this profile's salt, and the same key
                // then decrypts both the seed and the primary dataset.
                val profileEncryptionKey = profileEncryptionKeyProvider
                    .get(pushNotificationRegisterRequest.profilePin, profileData.salt)
                val profileSeed = String(
                    profileDataEncryption.decrypt(profileEncryptionKey, profileData.seed)
                )
                // The gateway receives this token derived from the seed, never the seed itself.
                val pidToken = PidToken.generate(profileSeed)
                val primaryDatasetData = datasetDatabase.getPrimaryDatasetData(pushNotificationRegisterRequest.profileId)
                val primaryDataset = PrimaryDataset.fromData(profileDataEncryption.decrypt(profileEncryptionKey, primaryDatasetData))

                when (val pushNotificationRegisterationResult = profileRegistrationGateway.pushNotificationRegisteration(
                    primaryDataset.userCorporateEmail,
                    pushNotificationRegisterRequest.deviceToken,
                    profileData.organizationId,
                    profileData.userId,
                    pidToken
                )) {
                    is ProfileRegistrationGateway.PushNotificattionRegisterationResult.Success -> {
                        PushNotificationRegister.PushNotificationRegisterResult.Success
                    }
                    is ProfileRegistrationGateway.PushNotificattionRegisterationResult.Error -> {
                        PushNotificationRegister.PushNotificationRegisterResult.Error(pushNotificationRegisterationResult.message)
                    }
                }
            } catch (ex: ProfileDataEncryption.DecryptionException) {
                PushNotificationRegister.PushNotificationRegisterResult.PinIsIncorrect
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any other Exception, from the databases, the key provider or the gateway,
                // becomes Error carrying the exception's localized message, or this fixed text
                // when that message is null.
                PushNotificationRegister.PushNotificationRegisterResult.Error(
                    ex.localizedMessage ?: "Cannot download roles"
                )
            }
        }
    }
}
