/*
 * Performs a login without a live session for a stored profile. It derives a key from the PIN and
 * the profile salt, uses it to decrypt the stored user seed and private key, and then decrypts the
 * login token's challenge with ECIES. The ECIES key is either the selected role's key or the
 * profile's own key. When the token carries a request ID, it also decrypts the requested datasets
 * and sends them, with a PID token, through the hybrid login requestor. Every step runs on the
 * injected dispatcher, and exceptions are turned into result variants.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin

import android.content.ContentValues.TAG
import android.util.Log
import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.ECKeyPairGenerator
import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.cryptography.decodeBase64String
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SwiftOfflineLoginImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileKeyPairDatabase: ProfileKeyPairDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val ecies: ECIES,
    private val datasetDatabase: DatasetDatabase,
    private val hybridLoginRequestor: HybridLoginRequestor,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val ecKeyPairGenerator: ECKeyPairGenerator,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : SwiftOfflineLogin {

    /**
     * The catch order matters: the two specific exception types must come before Exception,
     * otherwise everything would end as Error. A DecryptionException means PinIsIncorrect, an
     * ECIESException means FailedToDecryptChallenge, and any other exception gives Error("Login
     * failed").
     */
    override suspend fun invoke(swiftOfflineLoginRequest: SwiftOfflineLogin.SwiftOfflineLoginRequest): SwiftOfflineLogin.SwiftOfflineLoginResult {
        return withContext(workDispatcher) {
            try {
                val profileSalt = profileDatabase.getProfileSalt(swiftOfflineLoginRequest.profileId)
                val encryptedPrivateKey = profileKeyPairDatabase
                    .getProfilePrivateKey(swiftOfflineLoginRequest.profileId)

                // A wrong PIN yields a different key, so the profile decrypt calls below throw
                // DecryptionException, which is reported as PinIsIncorrect.
                val profileEncKey = profileEncryptionKeyProvider.get(
                    profilePin = swiftOfflineLoginRequest.profilePin,
                    profileSalt = profileSalt
                )

                val loginInformation = profileDatabase
                    .getProfileUserIdSeedAndSalt(swiftOfflineLoginRequest.profileId)

                // The plaintext comes from the seed field and later feeds PidToken.generate. The
                // plain loginInformation.userId is what goes into the hybrid request.
                val userId = profileDataEncryption.decrypt(
                    key = profileEncKey,
                    encryptedProfileData = loginInformation.seed
                )

                // This decryption runs even when a role key is used for the challenge, so a wrong
                // PIN is still caught. If no private key is stored, the !! throws and the login
                // ends as Error.
                val privateKey = profileDataEncryption.decrypt(
                    key = profileEncKey,
                    encryptedProfileData = encryptedPrivateKey!!
                )

                // The role key arrives as a hex string and is turned into a key pair so its
                // encoded private key can be passed to ECIES. Both branches Base64-decode the
                // challenge and the ephemeral public key.
                val decryptedChallenge = if (swiftOfflineLoginRequest.selectedRole != null) {
                    val rolePrivateKey = swiftOfflineLoginRequest.selectedRole.rolePrivateKey
                    val ecKeyPair = ecKeyPairGenerator.generate(rolePrivateKey.decodeHex())

                    ecies.decrypt(
                        cipherText = swiftOfflineLoginRequest.loginToken.challenge.decodeBase64String(),
                        encodedClientPrivateKey = ecKeyPair.privateKey.encoded,
                        compressedPeerPublicKey = swiftOfflineLoginRequest.loginToken.ephemeralPublicKey.decodeBase64String()
                    )
                } else {
                    ecies.decrypt(
                        cipherText = swiftOfflineLoginRequest.loginToken.challenge.decodeBase64String(),
                        encodedClientPrivateKey = privateKey,
                        compressedPeerPublicKey = swiftOfflineLoginRequest.loginToken.ephemeralPublicKey.decodeBase64String()
                    )
                }

                val pidToken = PidToken.generate(profileSeed = String(userId))

                // Without a request ID the login stays local: no dataset is read and no request is
                // sent.
                if (swiftOfflineLoginRequest.loginToken.requestID == null) {
                    return@withContext SwiftOfflineLogin.SwiftOfflineLoginResult.Success(decryptedChallenge)
                }

                // A null requireddatasetID throws here and ends as Error. Each dataset's data is
                // decrypted with the same profile key, and copy keeps its public ID.
                val datasetPublicIdAndSelectiveDisclosureData = datasetDatabase
                    .getProfileDatasetDataByPublicIds(
                        profileId = swiftOfflineLoginRequest.profileId,
                        publicIds = swiftOfflineLoginRequest.loginToken.requireddatasetID!!
                    ).map { it.copy(data = profileDataEncryption.decrypt(profileEncKey,it.data)) }

                val request = HybridLoginRequestor.HybridLoginRequest(
                    organizationId = swiftOfflineLoginRequest.loginToken.organizationId,
                    userId = loginInformation.userId,
                    pidToken = pidToken,
                    requestId = swiftOfflineLoginRequest.loginToken.requestID,
                    requiredDataset = datasetPublicIdAndSelectiveDisclosureData,
                    selectedRole = swiftOfflineLoginRequest.selectedRole
                )

                // Only a Success is logged. The decrypted challenge is returned whatever the
                // requestor answers.
                val result = hybridLoginRequestor.request(request)

                if (result is HybridLoginRequestor.HybridLoginResult.Success) {
                    Log.d(TAG, "invoke: successful request")
                }

                return@withContext SwiftOfflineLogin.SwiftOfflineLoginResult.Success(decryptedChallenge)
            } catch (decryptionException: ProfileDataEncryption.DecryptionException) {
                decryptionException.printStackTrace()

                SwiftOfflineLogin.SwiftOfflineLoginResult.PinIsIncorrect
            } catch (eciesException: ECIES.ECIESException) {
                eciesException.printStackTrace()

                SwiftOfflineLogin.SwiftOfflineLoginResult.FailedToDecryptChallenge
            } catch (ex: Exception) {
                ex.printStackTrace()

                SwiftOfflineLogin.SwiftOfflineLoginResult.Error("Login failed")
            }
        }
    }

    /**
     * For example, "0aff" splits into "0a" and "ff", giving bytes 10 and -1. An odd length fails
     * the check, and a non-hex pair throws NumberFormatException; inside invoke, both end as
     * Error.
     */
    fun String.decodeHex(): ByteArray {
        check(length % 2 == 0) { "Must have an even length" }

        return chunked(2) // Break it into each 2 characters
            .map { it.toInt(16).toByte() } // Parse each pair as a hexadecimal byte
            .toByteArray() // Turn it to a byte array
    }

}
