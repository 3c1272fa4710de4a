/*
 * Signs a commit object for a stored profile and uploads the signature. invoke runs on
 * workDispatcher and works in a fixed order: load the profile's upload data, derive a key from the
 * pin and the profile salt, decrypt the seed and the secret key ring with that key, sign, build a
 * pid token from the seed, then upload. Exceptions are returned as codeSigning.CodeSigningResult
 * values instead of being thrown: DecryptionException maps to PinIsIncorrect, and an upload error
 * or any other exception maps to Error.
 */
package io.alnelio.android.core.swiftlogin.domain.codesigning

import io.alnelio.android.core.common.domain.CodeSigningAlgorithm
import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.SigningKeyPairDatabase

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Has no mutable fields; each call reads everything it needs through the injected collaborators,
 * and workDispatcher defaults to Dispatchers.Default.
 */
class CodeSigningImpl(
    private val profileDatabase: ProfileDatabase,
    private val signingKeyPairDatabase: SigningKeyPairDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val codeSigningAlgorithm: CodeSigningAlgorithm,
    private val signedCommitObjectUploader: SignedCommitObjectUploader,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : codeSigning {

    override suspend fun invoke(codeSigningRequest: codeSigning.CodeSigningRequest): codeSigning.CodeSigningResult {
        return withContext(workDispatcher) {
            try {
                val profileDataForUploadingPublicKey =
                    profileDatabase.getProfileDataForUploadingPublicKey(
                        codeSigningRequest.profileId
                    )

                // One key, derived from the pin and the profile salt, decrypts both the seed and
                // the key ring. If either decrypt throws DecryptionException, nothing is signed or
                // uploaded and the result is PinIsIncorrect.
                val encryptionKey = profileEncryptionKeyProvider.get(
                    profilePin = codeSigningRequest.profilePin,
                    profileSalt = profileDataForUploadingPublicKey.salt
                )
                val seed = profileDataEncryption.decrypt(
                    key = encryptionKey,
                    encryptedProfileData = profileDataForUploadingPublicKey.seed
                )

                // The keyId is lowercased before lookup, so a token id such as "AB12" is looked up
                // as "ab12".
                val secretKeyRingPassPhraseEncrypted =
                    signingKeyPairDatabase.getSecretKeyRing(
                        codeSigningRequest.codeSigningToken.keyId.lowercase()
                    )
                // A null key ring makes !! throw NullPointerException, which the general catch
                // turns into Error.
                val secretKeyRing = profileDataEncryption.decrypt(
                    key = encryptionKey,
                    encryptedProfileData = secretKeyRingPassPhraseEncrypted!!
                )
                val signature = codeSigningAlgorithm.sign(
                    codeSigningRequest.codeSigningToken.commitObject,
                    secretKeyRing,
                    codeSigningRequest.profilePin
                )

                val pidToken = PidToken.generate(String(seed))

                val uploadResult = signedCommitObjectUploader.upload(
                    SignedCommitObjectUploader.SignedCommitObjectUploaderRequest(
                        userId = profileDataForUploadingPublicKey.userId,
                        organizationId = profileDataForUploadingPublicKey.organizationId,
                        pidToken = pidToken,
                        signedCommit = signature,
                        socketId = codeSigningRequest.codeSigningToken.socketId
                    )
                )

                // The when is the last expression of the try, so its result is the value
                // withContext returns.
                when (uploadResult) {
                    is SignedCommitObjectUploader.SignedCommitObjectUploaderResul.Error -> {
                        codeSigning.CodeSigningResult.Error(uploadResult.message)
                    }
                    is SignedCommitObjectUploader.SignedCommitObjectUploaderResul.Success -> {
                        codeSigning.CodeSigningResult.Success
                    }
                }

            } catch (decryptionException: ProfileDataEncryption.DecryptionException) {
                // This catch sits before the general one, so a decryption failure reports
                // PinIsIncorrect rather than Error.
                codeSigning.CodeSigningResult.PinIsIncorrect
            } catch (e: Exception) {
                e.printStackTrace()
                // localizedMessage can be null, in which case the caller gets the fixed text
                // instead.
                codeSigning.CodeSigningResult.Error(
                    e.localizedMessage ?: "Cannot Upload Signature"
                )
            }
        }
    }
}
