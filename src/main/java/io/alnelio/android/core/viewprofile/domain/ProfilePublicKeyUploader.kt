/*
 * Declares a suspending upload of a profile public key along with user, organization and token
 * identifiers, signed upload data and primary dataset bytes. The outcome is a singleton success or
 * an error message.
 */
package io.alnelio.android.core.viewprofile.domain

interface ProfilePublicKeyUploader {
    sealed class ProfilePublicKeyUploadResult {
        object Success: ProfilePublicKeyUploadResult()
        data class Error(val message: String): ProfilePublicKeyUploadResult()
    }

    /**
     * Because this is a data class, its generated equals and hashCode compare the ByteArray fields
     * by reference, so two requests with equal bytes are unequal.
     */
    data class ProfilePublicKeyUploadRequest(
            val userId:String,
            val organizationId: String,
            val pidToken: String,
            val profilePublicKey: ByteArray,
            val keyUploadData: String,
            val keyUploadSignature: ByteArray,
            val primaryDatasetData: ByteArray
    )

    suspend fun upload(profilePublicKeyUploadRequest: ProfilePublicKeyUploadRequest): ProfilePublicKeyUploadResult
}
