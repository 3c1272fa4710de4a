/*
 * Declares the contract for sending a signed commit to a server, with a request that bundles
 * identity, token, signature and socket values and a sealed result.
 */
package io.alnelio.android.core.swiftlogin.domain.codesigning

interface SignedCommitObjectUploader {
    suspend fun upload(signedCommitObjectUploaderRequest: SignedCommitObjectUploaderRequest): SignedCommitObjectUploaderResul

    data class SignedCommitObjectUploaderRequest(
        val userId: String,
        val organizationId: String,
        val pidToken: String,
        val signedCommit: String,
        val socketId: String
    )

    /**
     * Callers see only two outcomes: Success, or an Error that carries a message.
     */
    sealed class SignedCommitObjectUploaderResul {
        object Success : SignedCommitObjectUploaderResul()
        data class Error(val message: String) : SignedCommitObjectUploaderResul()
    }
}
