/*
 * Downloads a profile's roles and replaces its locally stored role records. The profile's stored
 * data is loaded, its seed is decrypted with a key derived from the supplied PIN and the profile's
 * salt, and the seed is turned into a PidToken. That token, with the user and organization ids, is
 * passed to RolesDownloader. On success the profile's role rows are rewritten and the role names
 * and public ids are returned. A decryption failure maps to PinIsIncorrect, and any other
 * exception maps to Error.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.PidToken
import io.alnelio.android.core.common.domain.ProfileDataEncryption
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.common.domain.ProfileRoleDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DownloadRolesImpl(
    private val profileDatabase: ProfileDatabase,
    private val profileDataEncryption: ProfileDataEncryption,
    private val rolesDownloader: RolesDownloader,
    private val profileRoleDatabase: ProfileRoleDatabase,
    private val profileEncryptionKeyProvider: ProfileEncryptionKeyProvider,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : DownloadRoles {

    override suspend operator fun invoke(downloadRolesRequest: DownloadRoles.DownloadRolesRequest): DownloadRoles.DownloadRolesResult {
        // All work, including database access and decryption, runs on workDispatcher, which
        // defaults to Dispatchers.Default and can be replaced through the constructor.
        return withContext(workDispatcher) {
            try {
                val profileData = profileDatabase.getProfileDataForUploadingPublicKey(
                    profileId = downloadRolesRequest.profileId
                )
                // A wrong PIN gives a wrong key, so decrypt throws DecryptionException, which the
                // first catch reports as PinIsIncorrect instead of a generic error.
                val seed = profileDataEncryption.decrypt(
                    key = profileEncryptionKeyProvider.get(
                        profilePin = downloadRolesRequest.profiePin,
                        profileSalt = profileData.salt
                    ),
                    encryptedProfileData = profileData.seed
                )
                val token = PidToken.generate(seed.toString(Charsets.UTF_8))

                when (
                    val result = rolesDownloader.download(
                        RolesDownloader.RolesDownloadRequest(
                            profileData.userId,
                            profileData.organizationId,
                            token
                        )
                    )
                ) {
                    is RolesDownloader.RolesDownloadResult.Error -> {
                        DownloadRoles.DownloadRolesResult.Error(message = result.message)
                    }

                    is RolesDownloader.RolesDownloadResult.Success -> {
                        // Old rows are deleted only after a successful download, so an error
                        // response leaves the previously stored roles untouched.
                        profileRoleDatabase.deleteRecords(
                            profileId = downloadRolesRequest.profileId
                        )
                        // Index 0 stores the default role, the rest mirror the downloaded roles
                        repeat(result.Roles.size + 1) {
                            // With two downloaded roles the loop runs three times: pass 0 saves
                            // DEFAULT, and passes 1 and 2 save roles 0 and 1. RolePublicId and
                            // RolePrivateKey must be at least as long as Roles, or the index error
                            // falls into the generic catch.
                            if (it == 0) {
                                profileRoleDatabase.save(ProfileRoleDatabase.ProfileRole(0, downloadRolesRequest.profileId, "DEFAULT",  " ",  " "))
                            } else {
                                profileRoleDatabase.save(ProfileRoleDatabase.ProfileRole(0, downloadRolesRequest.profileId, result.Roles[it - 1], result.RolePublicId[it - 1], result.RolePrivateKey[it - 1]))
                            }
                        }
                        DownloadRoles.DownloadRolesResult.Success(
                            roles = result.Roles,
                            rolePublicId = result.RolePublicId
                        )
                    }
                }

            } catch (exception: ProfileDataEncryption.DecryptionException) {
                DownloadRoles.DownloadRolesResult.PinIsIncorrect
            } catch (exception: Exception) {
                exception.printStackTrace()
                DownloadRoles.DownloadRolesResult.Error(
                    message = exception.localizedMessage ?: "Cannot Register Device for push notification"
                )
            }
        }
    }
}
