/*
 * Generates an Ed25519 signing key pair for a profile, uploads its public key, and saves the pair
 * locally only after the upload succeeds. The steps run in one order: the profile's salt is looked
 * up, the PIN and salt give the profile key, that key decrypts the primary dataset to get the
 * corporate email, the pair is generated from the email and PIN, and its private key and secret
 * key ring are encrypted with the same key. Each outcome, including thrown exceptions, becomes a
 * SigningKeyPairGenerationResult instead of escaping to the caller.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.Ed25519KeyPairGenerator
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.SigningKeyPairDatabase
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.domain.dto.SigningKeyPairStatus

import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPair.SigningKeyPairGenerationRequest
import io.alnelio.android.core.viewprofile.domain.GenerateSigningKeyPair.SigningKeyPairGenerationResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * workDispatcher defaults to Dispatchers.Default; passing another dispatcher, such as one used in
 * tests, changes where all the lookup, crypto, upload and saving run.
 */
class GenerateSigningKeyPairImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val ed25519KeyPairGenerator: Ed25519KeyPairGenerator,
    private val signingKeyPairDatabase: SigningKeyPairDatabase,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val uploadSigningPublicKey: UploadSigningPublicKey,
    private val datasetDatabase: DatasetDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : GenerateSigningKeyPair {

    override suspend operator fun invoke(signingKeyPairGenerationRequest: SigningKeyPairGenerationRequest): SigningKeyPairGenerationResult {

        // withContext returns the lambda's last value, and each return@withContext leaves the
        // lambda early with its result, so every branch yields the value that invoke returns.
        return withContext(workDispatcher) {
            try {
                val profileIdentifierData = profileDatabase.getProfileOrganizationIdAndSalt(
                    profileId = signingKeyPairGenerationRequest.profileId,
                )

                // This key both decrypts the stored dataset and encrypts the new private material,
                // so the saved pair can later be read only with a key derived from the same PIN
                // and salt.
                val key = profileEncryptionKeyProvider.get(signingKeyPairGenerationRequest.profilePin, profileIdentifierData.salt)

                val primaryDatasetData = datasetDatabase.getPrimaryDatasetData(signingKeyPairGenerationRequest.profileId)
                // A key from a wrong PIN makes decryption fail; if that throws
                // DecryptionException, the catch below turns it into PinIsIncorrect.
                val primaryDataset = PrimaryDataset.fromData(profileDataEncryption.decrypt(key, primaryDatasetData))

                val signingKeyPair = ed25519KeyPairGenerator.generate(
                    primaryDataset.userCorporateEmail,
                    signingKeyPairGenerationRequest.profilePin,
                )

                // Encryption happens before the upload, so on an upload Error or PinIsIncorrect
                // these bytes and the generated pair are dropped and nothing is stored.
                val privateKeyEncrypted = profileDataEncryption.encrypt(key, signingKeyPair.privateKey.encoded)
                val secretKeyRingEncrypted = profileDataEncryption.encrypt(key, signingKeyPair.secretKeyRing.encoded)

                    val publicKeyRequest = UploadSigningPublicKey.UploadSigningPublicLKeyRequest(
                        signingKeyPair,
                        signingKeyPairGenerationRequest.profileId,
                        signingKeyPairGenerationRequest.profilePin
                    )
                    // The key pair is stored locally only after the public key was uploaded
                    when (val publicKeyResult = uploadSigningPublicKey(publicKeyRequest)) {
                        is UploadSigningPublicKey.UploadSigningKeyResult.Success -> {
                            // keyId is keyID as unsigned lowercase hex with no
                            // leading zeros, e.g. 255 gives "ff".
                            signingKeyPairDatabase.save(
                                SigningKeyPairDatabase.SigningKeyPair(
                                    profileId = signingKeyPairGenerationRequest.profileId,
                                    privateKey = privateKeyEncrypted,
                                    publicKey = signingKeyPair.publicKey.encoded,
                                    keyId = java.lang.Long.toHexString(signingKeyPair.publicKey.keyID),
                                    secretKeyRing = secretKeyRingEncrypted
                                )
                            )
                        }
                        is UploadSigningPublicKey.UploadSigningKeyResult.Error -> {
                            return@withContext SigningKeyPairGenerationResult.Error("Failed to upload the key. Signing key pair generation failed ")
                        }
                        is UploadSigningPublicKey.UploadSigningKeyResult.PinIsIncorrect -> {
                            return@withContext SigningKeyPairGenerationResult.PinIsIncorrect
                        }
                    }
                // publicKeyUploaded is always true on this path.
                SigningKeyPairGenerationResult.Success(
                    SigningKeyPairStatus.Generated(
                        publicKeyUploaded = true,
                    ),
                    signingKeyPair,
                )
            } catch (e: ProfileDataEncryption.DecryptionException) {
                // Catch clauses are tried in order, so this one must stay above the general
                // Exception catch to keep PIN failures apart from other errors.
                return@withContext SigningKeyPairGenerationResult.PinIsIncorrect
            } catch (e: Exception) {
                // Any other exception, from lookup through saving, becomes the same generic Error.
                // Details appear only in the stack trace.
                e.printStackTrace()
                return@withContext SigningKeyPairGenerationResult.Error("Cannot generate the pair")
            }
        }
    }
}
