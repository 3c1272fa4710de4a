/*
 * Uploads a profile's public key by loading the stored profile data, deriving a secret key from
 * the PIN and salt, and decrypting the seed, the primary dataset and the private key. It then
 * signs a fixed payload and sends everything through ProfilePublicKeyUploader. Only a successful
 * upload marks the key pair as uploaded. Decryption failures become PinIsIncorrect, and any other
 * exception becomes an Error result.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.ECDSA
import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDataEncryption.DecryptionException
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus
import io.alnelio.android.core.viewprofile.domain.ProfilePublicKeyUploader.ProfilePublicKeyUploadRequest
import io.alnelio.android.core.viewprofile.domain.ProfilePublicKeyUploader.ProfilePublicKeyUploadResult
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey.UploadProfilePublicKeyRequest
import io.alnelio.android.core.viewprofile.domain.UploadProfilePublicKey.UploadProfilePublicKeyResult

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UploadProfilePublicKeyImpl(
    private val profileDatabase: ProfileDatabase,
    private val datasetDatabase: DatasetDatabase,
    private val profileKeyPairDatabase: ProfileKeyPairDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val ecdsa: ECDSA,
    private val profilePublicKeyUploader: ProfilePublicKeyUploader,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : UploadProfilePublicKey {

    companion object {
        /**
         * Sent both in clear and as the signed payload, so the request carries the data together
         * with its signature.
         */
        private const val KEY_UPLOAD_DATA = "ABCD1234"
    }

    override suspend operator fun invoke(request: UploadProfilePublicKeyRequest):
        UploadProfilePublicKeyResult {
            // Key derivation, decryption, database reads and the upload all run on workDispatcher,
            // which is Dispatchers.Default unless injected.
            return withContext(workDispatcher) {
                return@withContext try {
                    val profileData = profileDatabase.getProfileDataForUploadingPublicKey(request.profileId)
                    // Every decrypt below uses this key, so a wrong PIN surfaces as the
                    // DecryptionException caught at the end.
                    val secretKey = profileEncryptionKeyProvider.get(request.profilePin, profileData.salt)
                    val seed = profileDataEncryption.decrypt(secretKey, profileData.seed)
                    val encryptedPrimaryDataSet = datasetDatabase.getPrimaryDatasetData(request.profileId)
                    val decryptedPrimaryDataSetBytes = profileDataEncryption.decrypt(
                        secretKey,
                        encryptedPrimaryDataSet
                    )
                    // A missing key pair makes !! throw NullPointerException, which the generic
                    // catch turns into an Error result.
                    val keyPair = profileKeyPairDatabase.getProfileKeyPair(request.profileId)!!
                    val decryptedPrivateKey = profileDataEncryption.decrypt(secretKey, keyPair.privateKey)
                    val signature = ecdsa.sign(KEY_UPLOAD_DATA.toByteArray(), decryptedPrivateKey)
                    // Kotlin's String(ByteArray) reads the decrypted seed as UTF-8 text before the
                    // token is generated.
                    val pidToken: String = PidToken.generate(String(seed))
                    val uploadPublicKeyRequest = ProfilePublicKeyUploadRequest(
                        profileData.userId,
                        profileData.organizationId,
                        pidToken,
                        keyPair.publicKey,
                        KEY_UPLOAD_DATA,
                        signature,
                        decryptedPrimaryDataSetBytes
                    )

                    when (val uploadPublicKeyResult = profilePublicKeyUploader.upload(uploadPublicKeyRequest)) {
                        ProfilePublicKeyUploadResult.Success -> {
                            // The status is written only after the server accepts the key; on
                            // Error nothing is stored, so a retry repeats the whole flow.
                            profileKeyPairDatabase.setProfilePublicKeyStatusAsUploaded(request.profileId)
                            UploadProfilePublicKeyResult.Success(
                                ProfileKeyPairStatus.Generated(true)
                            )
                        }
                        is ProfilePublicKeyUploadResult.Error -> {
                            UploadProfilePublicKeyResult.Error(uploadPublicKeyResult.message)
                        }
                    }
                } catch (error: DecryptionException) {
                    // This handler sits before the generic catch, so a failed decryption of the
                    // seed, dataset or private key reports PinIsIncorrect rather than Error.
                    UploadProfilePublicKeyResult.PinIsIncorrect
                } catch (error: Exception) {
                    error.printStackTrace()
                    // Falls back to a fixed text when the exception has no localized message.
                    val message = error.localizedMessage ?: "Cannot upload profile public key"
                    UploadProfilePublicKeyResult.Error(message)
                }
            }
    }
}
