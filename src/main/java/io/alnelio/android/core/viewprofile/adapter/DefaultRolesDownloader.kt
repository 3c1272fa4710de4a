/*
 * Fetches an employee's role data with a GET request and maps it into a RolesDownloader result.
 * download builds the request with identity headers, sends it through AlneLioHttpClient, and
 * parses a successful body with DownloadRolesResponseJsonParser. It copies roleName, rolePublicId
 * and rolePrivateKey into Success in that order. An unsuccessful status or a NetworkException both
 * become Error with a message.
 */
package io.alnelio.android.core.viewprofile.adapter

import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.network.resolveBody
import io.alnelio.android.core.viewprofile.adapter.model.parser.DownloadRolesResponseJsonParser
import io.alnelio.android.core.viewprofile.domain.RolesDownloader

internal class DefaultRolesDownloader(
    private val alneLioHttpClient: AlneLioHttpClient
): RolesDownloader {
    /**
     * Only NetworkException is caught, so anything else thrown by send or by resolveBody
     * propagates to the caller.
     */
    override suspend fun download(rolesDownloadRequest: RolesDownloader.RolesDownloadRequest): RolesDownloader.RolesDownloadResult {
        val httpRequest = createHttpRequest(rolesDownloadRequest)
        return try {
            val httpResponse = alneLioHttpClient.send(httpRequest)
            if (httpResponse.isSuccessful()){
                // Parsing happens only after the success check, so error payloads are never handed
                // to this parser.
                val downloadRolesResponsePayload = httpResponse.resolveBody(DownloadRolesResponseJsonParser())
                RolesDownloader.RolesDownloadResult.Success(
                    downloadRolesResponsePayload.roleName,
                    downloadRolesResponsePayload.rolePublicId,
                    downloadRolesResponsePayload.rolePrivateKey
                )
            }else {
                // A null error message from the response is replaced by a fixed text, so Error
                // always has one.
                RolesDownloader.RolesDownloadResult.Error(
                    httpResponse.getErrorMessage() ?: "Bad Response"
                )
            }
        } catch (e: NetworkException) {
            // Uses a fixed fallback text when the exception carries no localized message.
            RolesDownloader.RolesDownloadResult.Error(
                e.localizedMessage ?: "Upload Failed"
            )
        }
    }

    private fun createHttpRequest(roleDownloadRequest: RolesDownloader.RolesDownloadRequest): HttpRequest {
        val url = "https://backend.example/api/v1/"+ ENDPOINT_DOWNLOAD_ROLES
        val method = HttpMethod.GET
        // Right-hand entries override any same-named entry in DEFAULT_HEADERS, and userID supplies
        // the Emp-Id value.
        val headers = HttpRequest.DEFAULT_HEADERS +
                mapOf(
                    "Content-Type" to CONTENT_TYPE_JSON,
                    "Organization-Id" to roleDownloadRequest.organizationId,
                    "Emp-Id" to roleDownloadRequest.userID,
                    "Pidtoken" to roleDownloadRequest.pidToken
                )
        // No body is set, so the request identifies the employee only through these headers.
        return HttpRequest(url, method, headers)
    }

    companion object {
        private const val ENDPOINT_DOWNLOAD_ROLES = "organizations/employees/roles"
    }
}
