/*
 * Declares the backend calls for profile registration: registering a profile, verifying that
 * registration with an OSMCode, and registering a device token for push notifications. Each call
 * suspends and returns its own sealed result, either a Success with data or an Error carrying a
 * message. registerProfile's Success yields a userId, and both later calls take a userId as input.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.addprofile.domain.dto.Dataset
import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.common.domain.dto.PrimaryDataset

interface ProfileRegistrationGateway {
    sealed class RegisterProfileGatewayResult {
        data class Success(val userId: String, val onscreenCode: String) : RegisterProfileGatewayResult()

        data class Error(val message: String) : RegisterProfileGatewayResult()
    }

    sealed class VerifyRegistrationGatewayResult {
        /**
         * Because kviqSeed is a ByteArray, the generated equals and hashCode compare that array by
         * reference. Two Success values holding arrays with equal contents are therefore not
         * equal.
         */
        data class Success(
            val organizationName: String,
            val organizationPublicKey: String,
            val datasets: List<Dataset>,
            val kviqSeed: ByteArray
        ) : VerifyRegistrationGatewayResult()

        data class Error(val message: String) : VerifyRegistrationGatewayResult()
    }

    sealed class PushNotificattionRegisterationResult {
        object Success: PushNotificattionRegisterationResult()

        data class Error(val message: String): PushNotificattionRegisterationResult()
    }

    suspend fun registerProfile(
        organizationId: String,
        primaryDataset: PrimaryDataset,
        countryCode: String
    ): RegisterProfileGatewayResult


    suspend fun verifyRegistration(
        organizationId: String,
        userId: String,
        osmCode: OSMCode
    ): VerifyRegistrationGatewayResult


    suspend fun pushNotificationRegisteration(corpEmail: String, deviceToken: String, organizationId: String, userId: String, pidToken: String): PushNotificattionRegisterationResult
}
