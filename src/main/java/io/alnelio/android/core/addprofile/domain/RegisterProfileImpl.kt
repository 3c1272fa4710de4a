/*
 * Registers a new profile for an organization, running all work on the injected dispatcher. It
 * hashes the organization id and corporate email into a user id and asks the profile database
 * whether that id is already used. If it is, the result is AlreadyRegistered. Otherwise it
 * normalizes the name and both emails, sends the dataset to the registration gateway, and maps the
 * gateway's answer into a RegisterProfileResult. A thrown exception anywhere on this path becomes
 * a generic Error.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.RegisterProfile.RegisterProfileResult
import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration
import io.alnelio.android.core.common.domain.ProfileDatabase
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.util.formatPersonName
import io.alnelio.android.core.common.util.normalizeEmail
import io.alnelio.android.core.common.util.normalizeFullName
import io.alnelio.android.core.cryptography.sha256HexString

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegisterProfileImpl(
    private val profileRegistrationGateway: ProfileRegistrationGateway,
    private val profileDatabase: ProfileDatabase,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : RegisterProfile {

    override suspend fun invoke(
        organizationId: String,
        primaryDataset: PrimaryDataset,
        countryCode: String
    ): RegisterProfileResult = withContext(workDispatcher) {
        // Failures from the database, the gateway or the hashing all end in one Error with a fixed
        // message; the stack trace is only printed.
        return@withContext try {
            val alreadyRegistered =
                checkIfProfileAlreadyRegistered(organizationId, primaryDataset.userCorporateEmail)
            if (alreadyRegistered) {
                // Returning here skips normalization and the gateway call entirely.
                return@withContext RegisterProfileResult.AlreadyRegistered
            }

            val normalizedPrimaryDataset = normalizePrimaryDataset(primaryDataset)

            registerProfileInternal(organizationId, normalizedPrimaryDataset, countryCode)
        } catch (ex: Exception) {
            ex.printStackTrace()
            RegisterProfileResult.Error("Cannot add profile")
        }
    }

    private suspend fun checkIfProfileAlreadyRegistered(
        organizationId: String,
        userCorporateEmail: String
    ): Boolean {
        val userId = getUserIdForProfile(organizationId, userCorporateEmail)
        // The database returns a count, so any value above zero, including more than one match,
        // means the profile is treated as already registered.
        return profileDatabase.isProfileNameAlreadyTaken(organizationId, userId) > 0
    }

    private fun normalizePrimaryDataset(primaryDataset: PrimaryDataset): PrimaryDataset {
        // Only the full name and the two emails are normalized; the phone number is passed through
        // exactly as given.
        return PrimaryDataset(
            primaryDataset.userFullName.normalizeFullName(),
            primaryDataset.userCorporateEmail.normalizeEmail(),
            primaryDataset.userPersonalEmail.normalizeEmail(),
            primaryDataset.userPhone,
        )
    }

    private suspend fun registerProfileInternal(
        organizationId: String,
        primaryDataset: PrimaryDataset,
        countryCode: String
    ): RegisterProfileResult {
        val registerProfileGatewayResult =
            profileRegistrationGateway.registerProfile(
                organizationId,
                primaryDataset,
                countryCode
            )

        return processRegistrationResult(
            organizationId,
            primaryDataset,
            registerProfileGatewayResult
        )
    }

    private fun processRegistrationResult(
        organizationId: String,
        primaryDataset: PrimaryDataset,
        registerProfileGatewayResult: ProfileRegistrationGateway.RegisterProfileGatewayResult
    ): RegisterProfileResult {
        // As an expression, this when must cover every gateway result type, so a new result type
        // needs its own branch here.
        return when (registerProfileGatewayResult) {
            is ProfileRegistrationGateway.RegisterProfileGatewayResult.Success -> {
                // The user id comes from the gateway's response, not from the locally hashed id.
                // The display name is formatted from the already normalized full name, while the
                // stored dataset keeps the normalized form.
                RegisterProfileResult.Success(
                    onscreenCode = registerProfileGatewayResult.onscreenCode,
                    ongoingProfileRegistration = OngoingProfileRegistration(
                        organizationId = organizationId,
                        userId = registerProfileGatewayResult.userId,
                        userFullName = primaryDataset.userFullName.formatPersonName(),
                        primaryDataset = primaryDataset
                    )
                )
            }

            is ProfileRegistrationGateway.RegisterProfileGatewayResult.Error -> {
                // The gateway's own message is passed through unchanged, unlike the fixed message
                // used when an exception is caught.
                RegisterProfileResult.Error(registerProfileGatewayResult.message)
            }

        }
    }

    private fun getUserIdForProfile(organizationId: String, userCorporateEmail: String): String {
        return sha256HexString("corp:email:$organizationId:$userCorporateEmail")
    }
}
