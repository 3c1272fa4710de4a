/*
 * Deletes a stored signing key, but only after a remote uploader confirms that the key's public
 * fingerprint was removed. The flow derives an encryption key from the request PIN and the profile
 * salt, then decrypts both the profile seed and the stored secret key ring with it. It parses the
 * ring with Bouncy Castle and builds a PidToken from the seed. It then sends the user,
 * organization, fingerprint and token to the uploader. A DecryptionException maps to
 * PinIsIncorrect, and any other exception maps to Error.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.common.domain.DeleteSigningKey.DeleteSigningKeyResult
import io.alnelio.android.core.common.domain.DeleteSigningKey.DeletesigningKeyRequest
import io.alnelio.android.core.viewprofile.domain.RemoveSignigKeyFingerprintUploader
import io.alnelio.android.core.viewprofile.domain.RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderRequest
import io.alnelio.android.core.viewprofile.domain.RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderResult
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator

internal class DeleteSigningKeyImpl(
    private val profileDatabase: ProfileDatabase,
    val profileDataEncryption: ProfileDataEncryption,
    val signingKeyPairDatabase: SigningKeyPairDatabase,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val removeSignigKeyFingerprintUploader: RemoveSignigKeyFingerprintUploader,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : DeleteSigningKey {

    override suspend fun invoke(deletesigningKeyRequest: DeletesigningKeyRequest): DeleteSigningKeyResult {
        // The whole body, including key derivation, decryption and parsing, runs on
        // workDispatcher, which is Dispatchers.Default unless another dispatcher is injected.
        return withContext(workDispatcher) {
            // The DecryptionException handler sits before the generic Exception handler. If they
            // were swapped, a wrong PIN would be reported as a plain Error.
            try {
                val profile = profileDatabase.getProfileDataForUploadingPublicKey(
                    profileId = deletesigningKeyRequest.profileId
                )
                // A wrong PIN is not detected here; it shows up only when one of the decrypt calls
                // below throws DecryptionException.
                val encryptionKey = profileEncryptionKeyProvider.get(
                    profilePin = deletesigningKeyRequest.profilePin,
                    profileSalt = profile.salt,
                )
                val seed = profileDataEncryption.decrypt(
                    encryptedProfileData = profile.seed,
                    key = encryptionKey
                )
                // The lookup uses the lowercased keyId.
                val secretKeyRing = signingKeyPairDatabase.getSecretKeyRing(
                    keyId = deletesigningKeyRequest.keyId.lowercase()
                )
                // If no ring is stored for the key, the !! throws NullPointerException, and the
                // generic handler turns that into Error.
                val decryptedSecretKeyRing = profileDataEncryption.decrypt(
                    encryptedProfileData = secretKeyRing!!,
                    key = encryptionKey
                )
                // A malformed decrypted ring throws IOException or PGPException, which also ends
                // in Error.
                val privateKey = getSecretKeyRingFromBytes(decryptedSecretKeyRing)
                // The seed bytes are turned into a String with the platform default charset before
                // the token is generated.
                val token = PidToken.generate(
                    profileSeed = String(seed),
                )
                val fingerprintUploaderResult = removeSignigKeyFingerprintUploader.upload(
                    RemoveSignigKeyFingerprintUploaderRequest(
                        userId = profile.userId,
                        organizationId = profile.organizationId,
                        fingerPrint = privateKey.publicKey.fingerprint,
                        pidToken = token,
                    )
                )
                // The key is deleted locally only once the backend has removed its fingerprint, so
                // an Error from the uploader, or any exception, leaves the key in place.
                when (fingerprintUploaderResult) {
                    RemoveSignigKeyFingerprintUploaderResult.Success -> {
                        signingKeyPairDatabase.deleteSigningKey(
                            keyId = deletesigningKeyRequest.keyId
                        )
                        DeleteSigningKeyResult.Success
                    }
                    is RemoveSignigKeyFingerprintUploaderResult.Error -> DeleteSigningKeyResult.Error(
                        message = fingerprintUploaderResult.message
                    )
                }
            } catch (e: ProfileDataEncryption.DecryptionException) {
                // Decryption with the PIN-derived key failed, so the PIN was wrong
                DeleteSigningKeyResult.PinIsIncorrect
            } catch (e: Exception) {
                e.printStackTrace()
                // localizedMessage can be null, so a fixed fallback text keeps the Error message
                // non-null.
                DeleteSigningKeyResult.Error(e.localizedMessage ?: "Failed to delete Signing Key")
            }
        }
    }

    /**
     * Expects the decrypted binary encoding of a secret key ring. BcKeyFingerprintCalculator
     * computes the fingerprint of each key as the ring is built.
     */
    @Throws(IOException::class, PGPException::class)
    fun getSecretKeyRingFromBytes(secretKeyRing: ByteArray): PGPSecretKeyRing {
        val fingerPrintCalculator = BcKeyFingerprintCalculator()
        return PGPSecretKeyRing(secretKeyRing, fingerPrintCalculator)
    }
}
