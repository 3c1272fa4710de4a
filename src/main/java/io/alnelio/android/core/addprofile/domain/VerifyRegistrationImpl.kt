/*
 * Verifies an ongoing profile registration against an OSM code by passing the organization ID,
 * user ID and code to the profile registration gateway. The call runs on the work dispatcher. The
 * gateway's success or error is then turned into this use case's own result type, where success
 * carries an enriched copy of the registration.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.ProfileRegistrationGateway.VerifyRegistrationGatewayResult
import io.alnelio.android.core.addprofile.domain.VerifyRegistration.VerifyRegistrationResult
import io.alnelio.android.core.addprofile.domain.dto.OngoingProfileRegistration
import io.alnelio.android.core.common.domain.dto.OSMCode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * workDispatcher defaults to Dispatchers.Default; passing another dispatcher, such as a test one,
 * changes where the gateway call and the mapping run.
 */
class VerifyRegistrationImpl(
    private val profileRegistrationGateway: ProfileRegistrationGateway,
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : VerifyRegistration {

    override suspend operator fun invoke(
        ongoingProfileRegistration: OngoingProfileRegistration,
        osmCode: OSMCode,
    ): VerifyRegistrationResult = withContext(workDispatcher) {
        val organizationId = ongoingProfileRegistration.organizationId
        val userId = ongoingProfileRegistration.userId

        // Only the two IDs from the registration are sent, together with the code being checked.
        val verifyRegistrationGatewayResult =
            profileRegistrationGateway.verifyRegistration(organizationId, userId, osmCode)
        processVerificationResult(ongoingProfileRegistration, osmCode, verifyRegistrationGatewayResult)
    }

    private fun processVerificationResult(
        ongoingProfileRegistration: OngoingProfileRegistration,
        osmCode: OSMCode,
        verifyRegistrationGatewayResult: VerifyRegistrationGatewayResult
    ): VerifyRegistrationResult {
        return when (verifyRegistrationGatewayResult) {
            is VerifyRegistrationGatewayResult.Success -> {
                // Success keeps every earlier field of the registration, such as the user ID, user
                // full name and primary dataset, and fills organization name, code, datasets,
                // public key and kviqSeed from the gateway reply.
                VerifyRegistrationResult.Success(
                    ongoingProfileRegistration.copy(
                        organizationName = verifyRegistrationGatewayResult.organizationName,
                        osmCode = osmCode,
                        datasets = verifyRegistrationGatewayResult.datasets,
                        organizationPublicKey = verifyRegistrationGatewayResult.organizationPublicKey,
                        kviqSeed = verifyRegistrationGatewayResult.kviqSeed
                    )
                )
            }

            is VerifyRegistrationGatewayResult.Error -> {
                // On error only the gateway's message is passed on, and the registration is not
                // returned.
                VerifyRegistrationResult.Error(verifyRegistrationGatewayResult.message)
            }
        }
    }
}
