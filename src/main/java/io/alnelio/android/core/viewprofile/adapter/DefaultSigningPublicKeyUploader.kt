/*
 * Uploads a signing public key together with its fingerprint and reports the outcome as a
 * SigningPublicKeyUploader result. upload gets its request from createHttpRequest, sends it once
 * through AlneLioHttpClient, and maps a successful status to Success. An unsuccessful status or a
 * NetworkException maps to Error with a message. Identity travels in headers, while the key and
 * the hex-encoded fingerprint form a two-field JSON body.
 */
package io.alnelio.android.core.viewprofile.adapter

import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.viewprofile.domain.SigningPublicKeyUploader
import org.bouncycastle.util.encoders.Hex

internal class DefaultSigningPublicKeyUploader(
    private val alneLioHttpClient: AlneLioHttpClient
): SigningPublicKeyUploader{
    /**
     * Only NetworkException is caught, so other exceptions from send escape to the caller.
     */
    override suspend fun upload(signingPublicLKeyUploadRequest: SigningPublicKeyUploader.SigningPublicKeyUploadRequest): SigningPublicKeyUploader.SigningPublicKeyUploadResult {
        val httpRequest = createHttpRequest(signingPublicLKeyUploadRequest)
        return try {
            val httpResponse = alneLioHttpClient.send(httpRequest)
            if (httpResponse.isSuccessful()){
                SigningPublicKeyUploader.SigningPublicKeyUploadResult.Success
            } else {
                // A null from getErrorMessage is replaced by a fixed text, so Error always carries
                // a message.
                SigningPublicKeyUploader.SigningPublicKeyUploadResult.Error(
                    httpResponse.getErrorMessage() ?: "Bad response"
                )
            }
        } catch (e: NetworkException) {
            // Uses a fixed fallback text when the exception has no localized message.
            SigningPublicKeyUploader.SigningPublicKeyUploadResult.Error(
                e.localizedMessage ?: "Upload failed"
            )
        }
    }

    private fun createHttpRequest(signingPublicLKeyUploadRequest: SigningPublicKeyUploader.SigningPublicKeyUploadRequest): HttpRequest {
        val url = "https://backend.example/api/v1/"+ENDPOINT_UPLOAD_SIGNING_PUBLIC_KEY
        val method = HttpMethod.POST
        // Map plus gives right-hand entries priority, so these headers replace any same-named
        // defaults.
        val headers = HttpRequest.DEFAULT_HEADERS +
                mapOf(
                    "Content-Type" to CONTENT_TYPE_JSON,
                    "Organization-Id" to signingPublicLKeyUploadRequest.organizationId,
                    "Emp-Id" to signingPublicLKeyUploadRequest.userId,
                    "Pidtoken" to signingPublicLKeyUploadRequest.pidToken
                )
        // Hex encoding yields lowercase characters, two per byte, so bytes 0x0A, 0xFF give "0aff".
        val fingerprint = Hex.encode(signingPublicLKeyUploadRequest.fingerprint).toString(Charsets.UTF_8)
        // The key value is handed to the JSON mapper as received, giving a body like
        // {"public_key": <key>, "fingerprint":"0aff"}.
        val formData = AlneLioJsonUtil.mapToJsonObject(
            mapOf(
                PARAM_KEY_PUBLIC_KEY to signingPublicLKeyUploadRequest.signingPublicKey,
                PARAM_KEY_FINGERPRINT to fingerprint
            )
        ).toString()
        return HttpRequest(url, method, headers, body = formData)
    }

    companion object {
        /**
         * Appended to the fixed API base to form the full request URL.
         */
        private const val ENDPOINT_UPLOAD_SIGNING_PUBLIC_KEY = "organizations/employees/signingkey"
        private const val PARAM_KEY_PUBLIC_KEY = "public_key"
        private const val PARAM_KEY_FINGERPRINT = "fingerprint"
    }
}
