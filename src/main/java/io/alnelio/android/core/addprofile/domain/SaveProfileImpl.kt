/*
 * Registers a new profile on a background dispatcher. It checks the name and PIN, then derives a
 * secret key from the PIN and a fresh random salt. It then writes the profile, its datasets, its
 * key pair and the organization detail, in that order. The profile insert comes first because its
 * returned id links the dataset and key pair rows. The one secret key encrypts the profile seed,
 * the primary dataset data and the private key, so all three depend on the PIN and the stored
 * salt.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.dto.Dataset
import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration
import io.alnelio.android.core.common.domain.DatasetDatabase
import io.alnelio.android.core.common.domain.ECKeyPairGenerator
import io.alnelio.android.core.common.domain.OrganizationDetailDatabase
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.ProfileKeyPair
import io.alnelio.android.core.common.domain.ProfileKeyPairDatabase
import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.cryptography.generateRandomBytes
import io.alnelio.android.core.cryptography.sha256HexString
import javax.crypto.SecretKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * workDispatcher defaults to Dispatchers.Default, and the whole invoke body runs on it, database
 * calls included.
 */
internal class SaveProfileImpl(
    private val profileDatabase: ProfileDatabase,
    private val datasetDatabase: DatasetDatabase,
    private val organizationDetailDatabase: OrganizationDetailDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val ecKeyPairGenerator: ECKeyPairGenerator,
    private val profileKeyPairDatabase: ProfileKeyPairDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : SaveProfile {

    override suspend fun invoke(
        profileName: String,
        profilePin: String,
        ongoingProfileRegistration: OngoingProfileRegistration
    ): SaveProfile.SaveProfileResult = withContext(workDispatcher) {
        // A null organization name throws here, outside the try, so the caller gets the exception
        // rather than an Error result. A blank entered name falls back to the organization name,
        // e.g. "  " with organization "Org A" becomes "Org A".
        val finalizedProfileName = finalizeProfileName(
            profileName,
            ongoingProfileRegistration.organizationName
                ?: throw IllegalStateException(
                    "Organisation must be initialised"
                )
        )

        val finalizedProfilePin = profilePin.trim()
        // The PIN is trimmed before both the blank check and key derivation, so " 1234 " and
        // "1234" are treated as the same PIN.
        if (finalizedProfilePin.isBlank()) return@withContext SaveProfile.SaveProfileResult.PinIsBlank

        // Any exception from here on becomes a generic Error result, including the null assertions
        // in the helpers. The early return inside still yields its own result.
        return@withContext try {
            // The query returns a count, and any value above zero means the trimmed name is in
            // use. Nothing has been written yet when this returns.
            if (profileDatabase.isProfileNameAlreadyTaken(finalizedProfileName) > 0)
                return@withContext SaveProfile.SaveProfileResult.NameAlreadyExists

            val (profileSecretKey, profileSalt) = generateProfileSecretKey(
                profilePin = finalizedProfilePin
            )

            // The id returned by the profile insert links the dataset and key pair rows written
            // next, so this step has to run first.
            val profileId = saveProfileInternal(
                ongoingProfileRegistration = ongoingProfileRegistration,
                profileName = finalizedProfileName,
                profileSecretKey = profileSecretKey,
                profileSalt = profileSalt
            )

            saveProfileDatasets(
                ongoingProfileRegistration = ongoingProfileRegistration,
                profileId = profileId,
                profileSecretKey = profileSecretKey
            )

            generateAndSaveProfileKeyPair(
                ongoingProfileRegistration = ongoingProfileRegistration,
                profileId = profileId,
                profileSecretKey = profileSecretKey
            )

            // The organization public key is checked only here, after the profile, datasets and
            // key pair are written. A null value throws inside the try and becomes an Error
            // result.
            saveOrganizationDetail(
                organizationId = ongoingProfileRegistration.organizationId,
                organizationPublicKey = ongoingProfileRegistration.organizationPublicKey
                    ?: throw IllegalStateException("Organization public key must be initialised")
            )

            SaveProfile.SaveProfileResult.Success(profileId)
        } catch (exception: Exception) {
            exception.printStackTrace()
            SaveProfile.SaveProfileResult.Error("Cannot add profile")
        }
    }

    private fun finalizeProfileName(profileName: String, organizationName: String): String {
        return profileName.trim().ifBlank { organizationName }
    }

    /**
     * A new salt is made on every call. It is returned with the key so saveProfileInternal can
     * store it beside the profile.
     */
    private fun generateProfileSecretKey(profilePin: String): Pair<SecretKey, ByteArray> {
        val profileSalt = generateProfileSalt()
        val profileSecretKey = profileEncryptionKeyProvider.get(profilePin, profileSalt)
        return profileSecretKey to profileSalt
    }

    /**
     * Sixteen random bytes per profile.
     */
    private fun generateProfileSalt() = generateRandomBytes(PBKDF2_SALT_LENGTH)

    private suspend fun saveProfileInternal(
        ongoingProfileRegistration: OngoingProfileRegistration,
        profileName: String,
        profileSecretKey: SecretKey,
        profileSalt: ByteArray
    ): Long {
        // The OSM code, organization name and user full name are asserted non-null. A null throws
        // NullPointerException, which invoke turns into an Error result.
        val osmCode = ongoingProfileRegistration.osmCode!!
        val profileSeed = generateProfileSeed(osmCode)
        // Only the seed is encrypted; the salt is stored as plain bytes next to it.
        val encryptedProfileSeed = profileDataEncryption.encrypt(
            profileSecretKey,
            profileSeed
        )

        return profileDatabase.save(
            profile = ProfileDatabase.Profile(
                name = profileName,
                organizationId = ongoingProfileRegistration.organizationId,
                userId = ongoingProfileRegistration.userId,
                organizationName = ongoingProfileRegistration.organizationName!!,
                userFullName = ongoingProfileRegistration.userFullName!!,
                seed = encryptedProfileSeed,
                salt = profileSalt
            )
        )
    }

    private suspend fun saveProfileDatasets(
        ongoingProfileRegistration: OngoingProfileRegistration,
        profileId: Long,
        profileSecretKey: SecretKey
    ) {
        // Only the primary dataset's data is encrypted. The full dataset list, also asserted
        // non-null, is written in a single saveAll call.
        ongoingProfileRegistration.primaryDataset!!.let { primaryDataset ->
            val encryptedPrimaryDatasetData = profileDataEncryption
                .encrypt(profileSecretKey, primaryDataset.data)

            datasetDatabase.saveAll(
                convertDomainDatasetsToDBDatasets(
                    datasets = ongoingProfileRegistration.datasets!!,
                    profileId = profileId,
                    encryptedPrimaryDatasetData = encryptedPrimaryDatasetData
                )
            )
        }
    }

    private suspend fun generateAndSaveProfileKeyPair(
        ongoingProfileRegistration: OngoingProfileRegistration,
        profileId: Long,
        profileSecretKey: SecretKey
    ) {
        // The key pair is built from the primary dataset's user attributes, the organization id
        // and the kviq seed. Only the private key is encrypted before saving; the public key is
        // stored as is.
        val profileKeyPair = ongoingProfileRegistration.primaryDataset!!.let { primaryDataset ->
            generateProfileKeyPair(
                primaryDataset = primaryDataset,
                organizationId = ongoingProfileRegistration.organizationId,
                kviqSeed = ongoingProfileRegistration.kviqSeed!!
            )
        }
        val encryptedProfilePrivateKey = profileDataEncryption.encrypt(
            profileSecretKey, profileKeyPair.privateKey
        )
        profileKeyPairDatabase.save(
            ProfileKeyPairDatabase.ProfileKeyPair(
                profileId = profileId,
                privateKey = encryptedProfilePrivateKey,
                publicKey = profileKeyPair.publicKey
            )
        )
    }

    private fun generateProfileKeyPair(
        primaryDataset: PrimaryDataset,
        organizationId: String,
        kviqSeed: ByteArray
    ): ProfileKeyPair {
        // The two strings are joined with no separator, so a full name N and an email E give the
        // string NE.
        val keyPairSeed = primaryDataset.userFullName + primaryDataset.userCorporateEmail

        return ProfileKeyPair.create(
            keyPairParams = ProfileKeyPair.KeyPairParams(
                userAttributesString = keyPairSeed,
                kviqSeed = kviqSeed,
                orgId = organizationId
            ),
            ecKeyPairGenerator = ecKeyPairGenerator
        )
    }

    private suspend fun saveOrganizationDetail(
        organizationId: String,
        organizationPublicKey: String
    ) {
        // The organization's public id is derived from its id here rather than taken from the
        // registration.
        organizationDetailDatabase.save(
            organizationDetail = OrganizationDetailDatabase.OrganizationDetail(
                organizationId = organizationId,
                publicKey = organizationPublicKey,
                publicId = generateOrganizationPublicId(organizationId)
            )
        )
    }

    private fun convertDomainDatasetsToDBDatasets(
        datasets: List<Dataset>,
        profileId: Long,
        encryptedPrimaryDatasetData: ByteArray
    ): List<DatasetDatabase.Dataset> {
        // Omitted arguments leave data null and verified false, which is how each non-primary
        // dataset is stored.
        fun toDBDataset(
            dataset: Dataset,
            profileId: Long,
            data: ByteArray? = null,
            verified: Boolean = false
        ) = DatasetDatabase.Dataset(
            name = dataset.name,
            type = dataset.type,
            schema = dataset.schema,
            data = data,
            signature = dataset.signature,
            verified = verified,
            publicId = dataset.publicId,
            profileId = profileId
        )

        // Only the primary dataset carries the encrypted data and is marked verified
        return datasets.map { dataset ->
            val isPrimaryDataset = dataset.type == DATASET_TYPE_PRIMARY
            // Matching is on the exact type string "primary". Every dataset with that type gets
            // the same encrypted data and the verified flag.
            if (isPrimaryDataset)
                toDBDataset(
                    dataset = dataset,
                    profileId = profileId,
                    data = encryptedPrimaryDatasetData,
                    verified = true
                )
            else
                toDBDataset(
                    dataset = dataset,
                    profileId = profileId
                )
        }
    }

    /**
     * Joins the three codes without separators and encodes the result as UTF-8. For example,
     * onscreen "12", SMS "34" and email "56" give the bytes of "123456".
     */
    private fun generateProfileSeed(
        osmCode: OSMCode
    ) = StringBuilder(osmCode.onscreenCode)
        .append(osmCode.smsCode)
        .append(osmCode.emailCode)
        .toString()
        .toByteArray()

    /**
     * Keeps the first 10 hex characters of the SHA-256 digest, which is 40 of its 256 bits. The
     * same organization id always gives the same public id.
     */
    private fun generateOrganizationPublicId(organizationId: String) =
        sha256HexString(organizationId).substring(0, 10)

    companion object {
        private const val PBKDF2_SALT_LENGTH = 16
        // Compared with Dataset.type to choose which dataset gets the encrypted primary data and
        // is marked verified.
        private const val DATASET_TYPE_PRIMARY = "primary"
    }
}
