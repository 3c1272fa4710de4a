/*
 * Declares a suspending upload that sends a signing-key fingerprint for removal, identified by
 * user, organization and token. It yields a singleton success or an error message.
 */
package io.alnelio.android.core.viewprofile.domain

interface RemoveSignigKeyFingerprintUploader {
    sealed class RemoveSignigKeyFingerprintUploaderResult {
        object Success: RemoveSignigKeyFingerprintUploaderResult()
        data class Error(val message: String): RemoveSignigKeyFingerprintUploaderResult()
    }

    /**
     * The generated data class equality compares the fingerPrint array by reference, not by
     * content.
     */
    data class RemoveSignigKeyFingerprintUploaderRequest (
        val userId:String,
        val organizationId: String,
        val pidToken: String,
        val fingerPrint: ByteArray
    )

    suspend fun upload(removeSignigKeyFingerprintUploaderRequest: RemoveSignigKeyFingerprintUploaderRequest): RemoveSignigKeyFingerprintUploaderResult
}
