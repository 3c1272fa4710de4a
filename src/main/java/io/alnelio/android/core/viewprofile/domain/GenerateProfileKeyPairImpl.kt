/*
 * Generates and stores a key pair for one profile, unlocked by that profile's PIN. It reads the
 * profile's organization id and salt and turns the PIN and salt into an encryption key. With that
 * key it decrypts the primary dataset, then builds the pair from the user's name and email, a
 * fresh random seed and the organization id. The private key is encrypted with the same key before
 * saving, while the public key is stored as is. All work runs on the injected dispatcher, and
 * every outcome, including failures, is returned as a sealed result value.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.ECKeyPairGenerator
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.ProfileKeyPair
import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.domain.dto.ProfileKeyPairStatus
import io.alnelio.android.core.cryptography.generateRandomBytes
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The dispatcher defaults to Dispatchers.Default, and passing another one, such as a test
 * dispatcher, changes where the database and crypto work runs.
 */
class GenerateProfileKeyPairImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val ecKeyPairGenerator: ECKeyPairGenerator,
    private val profileKeyPairDatabase: ProfileKeyPairDatabase,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val datasetDatabase: DatasetDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : GenerateProfileKeyPair {

    override suspend fun invoke(
        profileKeyPairGenerationRequest: GenerateProfileKeyPair.ProfileKeyPairGenerationRequest
    ): GenerateProfileKeyPair.ProfileKeyPairGenerationResult {
        // The result of the whole try/catch is the value returned from withContext, so callers
        // always get a result rather than an exception.
        return withContext(workDispatcher) {
            try {
                val profileOrganizationIdAndSalt =
                    profileDatabase.getProfileOrganizationIdAndSalt(profileKeyPairGenerationRequest.profileId)
                val profileEncryptionKey = profileEncryptionKeyProvider.get(
                    profileKeyPairGenerationRequest.profilePin,
                    profileOrganizationIdAndSalt.salt
                )
                val encryptedPrimaryDatasetData: ByteArray =
                    datasetDatabase.getPrimaryDatasetData(profileKeyPairGenerationRequest.profileId)


                // Decryption with the PIN-derived key is the only PIN check here. If it throws
                // DecryptionException, the method returns PinIsIncorrect before any key pair is
                // created or saved.
                val decryptedPrimaryDatasetData = profileDataEncryption.decrypt(
                    key = profileEncryptionKey,
                    encryptedProfileData = encryptedPrimaryDatasetData
                )

                val primaryDataset = PrimaryDataset.fromData(decryptedPrimaryDatasetData)

                val attributesList = getUserAttributesForKeyPairGeneration(primaryDataset)

                // The kviqSeed is 32 fresh random bytes on every call and is not kept by this
                // method.
                val pair = ProfileKeyPair.create(
                    ProfileKeyPair.KeyPairParams(
                        userAttributesString = attributesList,
                        kviqSeed = generateRandomBytes(32),
                        orgId = profileOrganizationIdAndSalt.organizationId
                    ),
                    ecKeyPairGenerator
                )

                // The private key is encrypted with the same PIN-derived key, so reading it back
                // later needs the PIN again.
                val encryptedPrivateKey = profileDataEncryption.encrypt(
                    key = profileEncryptionKey,
                    profileData = pair.privateKey
                )

                val profileKeyPair: ProfileKeyPairDatabase.ProfileKeyPair = ProfileKeyPairDatabase.ProfileKeyPair(
                    profileId = profileKeyPairGenerationRequest.profileId,
                    privateKey = encryptedPrivateKey,
                    publicKey = pair.publicKey
                )

                profileKeyPairDatabase.save(
                    profileKeyPair
                )
                GenerateProfileKeyPair.ProfileKeyPairGenerationResult.Success(ProfileKeyPairStatus.Generated())
            } catch (ex: ProfileDataEncryption.DecryptionException) {
                GenerateProfileKeyPair.ProfileKeyPairGenerationResult.PinIsIncorrect
            } catch (ex: Exception) {
                ex.printStackTrace()
                // If the exception has no localized message, the fixed fallback text is used.
                GenerateProfileKeyPair.ProfileKeyPairGenerationResult.Error(
                    ex.localizedMessage ?: "Cannot generate profile keypair")
            }
        }
    }

  private fun getUserAttributesForKeyPairGeneration(primaryDataset: PrimaryDataset): String {

        return "${primaryDataset.userFullName}${primaryDataset.userCorporateEmail}"
    }
}
