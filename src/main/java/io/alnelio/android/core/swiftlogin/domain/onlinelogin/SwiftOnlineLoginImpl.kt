/*
 * Performs a quick online login for a stored profile. It loads the profile's user id, seed and
 * salt, then derives a key from the entered PIN and that salt. With that key it decrypts the seed
 * and the dataset entries that the login token requires. The plaintext seed becomes a PidToken,
 * and everything is packed into one OnlineLoginRequest that is sent through OnlineLoginRequestor.
 * The requestor's outcome is mapped onto SwiftOnlineLoginResult, and all of this runs inside
 * withContext on the injected dispatcher.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.OnlineLoginRequestor.OnlineLoginRequest
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.OnlineLoginRequestor.OnlineLoginResult
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.SwiftOnlineLogin.SwiftOnlineLoginRequest
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.SwiftOnlineLogin.SwiftOnlineLoginResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * swiftOnlineLoginStart is passed unchanged into each request built here; workDispatcher defaults
 * to Dispatchers.Default but can be replaced by the caller.
 */
class SwiftOnlineLoginImpl(
    private val swiftOnlineLoginStart: String,
    private val profileDatabase: ProfileDatabase,
    private val datasetDatabase: DatasetDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val onlineLoginRequestor: OnlineLoginRequestor,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : SwiftOnlineLogin {

    override suspend operator fun invoke(
        swiftOnlineLoginRequest: SwiftOnlineLoginRequest
    ): SwiftOnlineLoginResult = withContext(workDispatcher) {
        // Every step sits inside this try, so failures from the databases, the key provider,
        // decryption or the requestor come back as a result value instead of propagating.
        try {
            val loginToken = swiftOnlineLoginRequest.loginToken
            val profileUserIdSeedAndSalt = profileDatabase.getProfileUserIdSeedAndSalt(swiftOnlineLoginRequest.profileId)
            // A wrong PIN is not detected here; it only surfaces if a decrypt call below throws
            // DecryptionException, which is mapped to PinIsIncorrect.
            val profileEncryptionKey = profileEncryptionKeyProvider.get(swiftOnlineLoginRequest.profilePin, profileUserIdSeedAndSalt.salt)
            // The seed is decrypted before any dataset entry, so with a bad key this is the first
            // call that can fail.
            val unencryptedUserSeed = profileDataEncryption.decrypt(profileEncryptionKey, profileUserIdSeedAndSalt.seed)
            val encryptedProfileDataByPublicIds = datasetDatabase.getProfileDatasetDataByPublicIds(swiftOnlineLoginRequest.profileId, loginToken.requiredDatasetsIds)
            // Each entry keeps its other fields through copy; only data is swapped for plaintext,
            // using the same key as the seed.
            val unencryptedProfileDataByPublicIds = encryptedProfileDataByPublicIds.map {
                val unencryptedData = profileDataEncryption.decrypt(profileEncryptionKey, it.data)
                it.copy(
                    data = unencryptedData,
                )
            }
            // The decrypted seed bytes are read as UTF-8 text before the token is generated.
            val pidToken = PidToken.generate(unencryptedUserSeed.toString(Charsets.UTF_8))
            val onlineLoginRequestorRequest = OnlineLoginRequest(
                swiftOnlineLoginStart = swiftOnlineLoginStart,
                authenticationId = loginToken.authenticationId,
                organizationId = swiftOnlineLoginRequest.organizationId,
                userId = profileUserIdSeedAndSalt.userId,
                pidToken = pidToken,
                requiredDatasets = unencryptedProfileDataByPublicIds,
                trustLevel = loginToken.trustLevel,
                totalScore = loginToken.totalScore,
                version = loginToken.version,
                machineIdHash = loginToken.machineIdHash,
                requiredApproleIds = loginToken.requiredApproleIds,
                selectedRole = swiftOnlineLoginRequest.selectedRole,
            )
            val onlineLoginRequestorResult = onlineLoginRequestor.request(onlineLoginRequestorRequest)
            // The when is exhaustive over the two requestor outcomes, and an Error's message is
            // passed through unchanged.
            when (onlineLoginRequestorResult) {
                OnlineLoginResult.Success -> SwiftOnlineLoginResult.Success
                is OnlineLoginResult.Error -> SwiftOnlineLoginResult.Error(onlineLoginRequestorResult.message)
            }
        } catch (e: ProfileDataEncryption.DecryptionException) {
            // A DecryptionException from either the seed or any dataset entry is reported as an
            // incorrect PIN.
            SwiftOnlineLoginResult.PinIsIncorrect
        } catch (e: Exception) {
            e.printStackTrace()
            // Any other exception becomes an Error carrying its toString, which holds the class
            // name and message.
            SwiftOnlineLoginResult.Error(e.toString())
        }
    }
}
