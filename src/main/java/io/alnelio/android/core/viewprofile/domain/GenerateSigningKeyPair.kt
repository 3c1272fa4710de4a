/*
 * Defines the contract for creating a profile's signing key pair. A request holds a profile id and
 * its PIN. The result is one of three kinds: Success with the generated status and the Ed25519
 * pair, PinIsIncorrect, or Error with a message.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.common.domain.Ed25519KeyPairGenerator
import io.alnelio.android.core.common.domain.dto.SigningKeyPairStatus

interface GenerateSigningKeyPair {

    data class SigningKeyPairGenerationRequest(
        val profileId: Long,
        val profilePin: String
    )

    sealed class SigningKeyPairGenerationResult {
        data class Success(
            val signingKeyPairStatus: SigningKeyPairStatus.Generated,
            val keyPair: Ed25519KeyPairGenerator.Ed25519KeyPair
        ) : SigningKeyPairGenerationResult()
        /**
         * This is a singleton object, so callers can compare against it directly without reading
         * any data.
         */
        object PinIsIncorrect : SigningKeyPairGenerationResult()
        data class Error(val message: String) : SigningKeyPairGenerationResult()
    }

    /**
     * Because invoke is an operator, callers can call an instance like a function.
     */
    suspend operator fun invoke(signingKeyPairGenerationRequest: SigningKeyPairGenerationRequest): SigningKeyPairGenerationResult
}
