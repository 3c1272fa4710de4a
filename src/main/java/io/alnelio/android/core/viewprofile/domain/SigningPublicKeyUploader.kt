package io.alnelio.android.core.viewprofile.domain

import java.io.ByteArrayOutputStream

interface SigningPublicKeyUploader {

    suspend fun upload(signingPublicLKeyUploadRequest: SigningPublicKeyUploadRequest): SigningPublicKeyUploadResult

    sealed class SigningPublicKeyUploadResult {
        object Success : SigningPublicKeyUploadResult()
        data class Error(val message: String) : SigningPublicKeyUploadResult()
    }

    /**
     * Generated equals and hashCode compare fingerprint and signingPublicKey by reference, since
     * ByteArray and ByteArrayOutputStream do not override equals; requests with equal bytes still
     * differ.
     */
    data class SigningPublicKeyUploadRequest
        /**
         * @param userId User pidID UserID as on the server.
         * @param organizationId Organization Id as on the Server.
         * @param pidToken The pid Token string.
         * @param signingPublicKey signingPublicKey as byte Stream
         * @param fingerprint fingerprint as Byte Array.
         **/
    (
        val userId: String,
        val organizationId: String,
        val pidToken: String,
        val signingPublicKey: ByteArrayOutputStream,
        val fingerprint: ByteArray,
    )
}
