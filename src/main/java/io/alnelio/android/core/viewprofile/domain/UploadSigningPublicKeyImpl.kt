package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.dto.SigningKeyPairStatus
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.bcpg.ArmoredOutputStream

class UploadSigningPublicKeyImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val signingPublicKeyUploader: SigningPublicKeyUploader,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : UploadSigningPublicKey {

    /**
     * All work runs on workDispatcher. A seed that the PIN's key cannot decrypt becomes
     * PinIsIncorrect and any other exception an Error result, so callers get a result instead of a
     * throw.
     */
    override suspend fun invoke(uploadSigningPublicLKeyRequest: UploadSigningPublicKey.UploadSigningPublicLKeyRequest): UploadSigningPublicKey.UploadSigningKeyResult = withContext(workDispatcher) {
        try {

            // Get user and organization ids, salt and encrypted seed
            val profileData = profileDatabase.getProfileDataForUploadingPublicKey(uploadSigningPublicLKeyRequest.profileId)

            // The salt must be the same one used when the seed was encrypted, or the derived key
            // will not match profileData.seed.
            val profileEncryptionKey = profileEncryptionKeyProvider.get(
                profilePin = uploadSigningPublicLKeyRequest.profilePin,
                profileSalt = profileData.salt
            )

            val seed = profileDataEncryption.decrypt(
                key = profileEncryptionKey,
                encryptedProfileData = profileData.seed,
            )

            val armoredKeyRing = ByteArrayOutputStream()

            // ASCII-armor the public key ring into the buffer
            val out = ArmoredOutputStream(BufferedOutputStream(armoredKeyRing))
            uploadSigningPublicLKeyRequest.keypair.publickeyRing.encode(out)
            // Closing writes the armor trailer and flushes the buffer into armoredKeyRing. armoredKeyRing is only
            // complete after this, so it must come before the upload.
            out.close()

            // Generate the token code from the seed
            val pidToken = PidToken.generate(profileSeed = String(seed))

            val signingKeyUploadResult = signingPublicKeyUploader.upload(
                signingPublicLKeyUploadRequest = SigningPublicKeyUploader.SigningPublicKeyUploadRequest(
                    userId = profileData.userId,
                    pidToken = pidToken,
                    organizationId = profileData.organizationId,
                    signingPublicKey = armoredKeyRing,
                    fingerprint = uploadSigningPublicLKeyRequest.keypair.publicKey.fingerprint
                )
            )

            return@withContext when (signingKeyUploadResult) {
                // Success always reports a generated key pair that is marked as uploaded.
                SigningPublicKeyUploader.SigningPublicKeyUploadResult.Success -> UploadSigningPublicKey.UploadSigningKeyResult.Success(SigningKeyPairStatus.Generated(publicKeyUploaded = true))
                is SigningPublicKeyUploader.SigningPublicKeyUploadResult.Error -> UploadSigningPublicKey.UploadSigningKeyResult.Error(signingKeyUploadResult.message)
            }
        } catch (e: ProfileDataEncryption.DecryptionException) {
            UploadSigningPublicKey.UploadSigningKeyResult.PinIsIncorrect
        } catch (e: Exception) {
            e.printStackTrace()
            // Used when the exception has no localized message.
            UploadSigningPublicKey.UploadSigningKeyResult.Error(e.localizedMessage ?: "Cannot upload Profile public key")
        }
    }
}
