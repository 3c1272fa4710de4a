/*
 * Posts a signing-key fingerprint to the remove-signingkey endpoint and turns the outcome into a
 * RemoveSignigKeyFingerprintUploader result. upload builds the request through createHttpRequest,
 * sends it once with the injected AlneLioHttpClient, and maps a successful response to Success. An
 * unsuccessful response or a NetworkException becomes Error with a message. Identity goes in
 * headers, and the fingerprint goes hex-encoded in a one-field JSON body.
 */
package io.alnelio.android.core.viewprofile.adapter

import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.viewprofile.domain.RemoveSignigKeyFingerprintUploader
import org.bouncycastle.util.encoders.Hex

internal class DefaultRemoveSignigKeyFingerprintUploader(
    private val alneLioHttpClient: AlneLioHttpClient
):RemoveSignigKeyFingerprintUploader {
    /**
     * Only NetworkException is caught, so any other exception thrown by send reaches the caller
     * unchanged.
     */
    override suspend fun upload(removeSignigKeyFingerprintUploaderRequest: RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderRequest): RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderResult {
        val httpRequest = createHttpRequest(removeSignigKeyFingerprintUploaderRequest)
        return try {
            val httpResponse = alneLioHttpClient.send(httpRequest)
            if (httpResponse.isSuccessful()){
                RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderResult.Success
            } else {
                // When getErrorMessage yields null, the fixed text is used, so Error never carries
                // a null message.
                RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderResult.Error(
                    httpResponse.getErrorMessage() ?: "Bad response"
                )
            }
        } catch (e: NetworkException) {
            // Falls back to a fixed text when the exception has no localized message.
            RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderResult.Error(
                e.localizedMessage ?: "Upload Failed"
            )
        }
    }

    private fun createHttpRequest(removeSignigKeyFingerprintUploaderRequest: RemoveSignigKeyFingerprintUploader.RemoveSignigKeyFingerprintUploaderRequest): HttpRequest {
        val url = "https://backend.example/api/v1/"+ENDPOINT_UPLOAD_FINGERPRINT
        val method = HttpMethod.POST
        // Map plus lets right-hand entries replace defaults with the same name, so these four
        // headers take priority over DEFAULT_HEADERS.
        val headers = HttpRequest.DEFAULT_HEADERS +
                mapOf(
                    "Content-Type" to CONTENT_TYPE_JSON,
                    "Organization-Id" to removeSignigKeyFingerprintUploaderRequest.organizationId,
                    "Emp-Id" to removeSignigKeyFingerprintUploaderRequest.userId,
                    "Pidtoken" to removeSignigKeyFingerprintUploaderRequest.pidToken
                )
        // BouncyCastle Hex writes two lowercase ASCII hex characters per byte, so bytes 0x0A, 0xFF
        // become "0aff", and an empty array gives an empty string.
        val encodedFingerprint = Hex.encode(removeSignigKeyFingerprintUploaderRequest.fingerPrint).toString(Charsets.UTF_8)
        // For the bytes above, the body becomes {"fingerprint":"0aff"}.
        val formData = AlneLioJsonUtil.mapToJsonObject(mapOf(PARAM_KEY_FINGERPRINT to encodedFingerprint)).toString()
        return HttpRequest(url, method, headers, body = formData)
    }

    companion object {
        private const val ENDPOINT_UPLOAD_FINGERPRINT = "organizations/employees/remove-signingkey"
        private const val PARAM_KEY_FINGERPRINT = "fingerprint"
    }
}
