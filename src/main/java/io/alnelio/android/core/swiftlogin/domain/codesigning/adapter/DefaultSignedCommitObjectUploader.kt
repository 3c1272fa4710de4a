/*
 * Sends a signed commit to the server as one JSON POST through the injected HTTP client and maps
 * the outcome onto the uploader's sealed result. upload first builds the request with
 * createHttpRequest. That method puts the organization, employee and token values into headers and
 * the signature and socket id into the body. upload then sends the request. Both an unsuccessful
 * response and a NetworkException become Error, while other exception types are not caught here.
 */
package io.alnelio.android.core.swiftlogin.domain.codesigning.adapter

import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.swiftlogin.domain.codesigning.SignedCommitObjectUploader

class DefaultSignedCommitObjectUploader(private val alneLioHttpClient: AlneLioHttpClient) :
    SignedCommitObjectUploader {
    override suspend fun upload(signedCommitObjectUploaderRequest: SignedCommitObjectUploader.SignedCommitObjectUploaderRequest): SignedCommitObjectUploader.SignedCommitObjectUploaderResul {
        val httpRequest = createHttpRequest(signedCommitObjectUploaderRequest)
        try {
            val response = alneLioHttpClient.send(httpRequest)
            return if (response.isSuccessful()) {
                SignedCommitObjectUploader.SignedCommitObjectUploaderResul.Success
            } else {
                // When the response yields no error message, the result falls back to "Bad
                // response", so Error never holds null.
                val errorMessage = response.getErrorMessage()
                SignedCommitObjectUploader.SignedCommitObjectUploaderResul.Error(errorMessage ?: "Bad response")
            }
        } catch (e: NetworkException) {
            // Only NetworkException is turned into an Error here, and a null localizedMessage
            // becomes "Upload failed".
            return SignedCommitObjectUploader.SignedCommitObjectUploaderResul.Error(e.localizedMessage ?: "Upload failed")
        }
    }

    private fun createHttpRequest(signedCommitObjectUploaderRequest: SignedCommitObjectUploader.SignedCommitObjectUploaderRequest): HttpRequest {
        // These entries are added after DEFAULT_HEADERS, so for a key present in both maps the
        // value given here wins.
        val headers = HttpRequest.DEFAULT_HEADERS + mapOf(
                "Content-Type" to CONTENT_TYPE_JSON,
                "Organization-Id" to signedCommitObjectUploaderRequest.organizationId,
                "Emp-Id" to signedCommitObjectUploaderRequest.userId,
                "Pidtoken" to signedCommitObjectUploaderRequest.pidToken
        )
        // The JSON body holds exactly two keys, "signature" and "socket_id".
        val bodyMap = mapOf(
            PARAM_KEY_SIGNATURE to signedCommitObjectUploaderRequest.signedCommit,
            PARAM_KEY_SOCKET_ID to signedCommitObjectUploaderRequest.socketId
        )
        val bodyJson = AlneLioJsonUtil.mapToJsonObject(bodyMap).toString()
        // The URL is the fixed base path followed by the relay endpoint, ending in
        // api/v1/organizations/employees/relay_signature.
        return HttpRequest(
            url = "https://live.vendor.example/api/v1/" + ENDPOINT_RELAY_SIGNATURE,
            method = HttpMethod.POST,
            headers = headers,
            body = bodyJson
        )
    }

    companion object {
        private const val ENDPOINT_RELAY_SIGNATURE = "organizations/employees/relay_signature"
        private const val PARAM_KEY_SIGNATURE = "signature"
        private const val PARAM_KEY_SOCKET_ID = "socket_id"
    }
}
