/*
 * Sends a hybrid login completion request and turns the outcome into a HybridLoginResult. request
 * builds the HttpRequest through createHttpRequest, which turns each dataset into a public_id/data
 * map and adds organization, employee and token headers. It also serialises the datasets, the
 * request id and an optional role into a JSON body. The built parameter map is also stored in
 * paramsMap, which each call overwrites.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin.adapter

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.swiftlogin.domain.offlinelogin.HybridLoginRequestor

internal class DefaultHybridLoginRequestor(
    private val alneLioHttpClient: AlneLioHttpClient,
) : HybridLoginRequestor {

    /**
     * Holds the parameters of the most recent request; reading it before any request has been
     * built throws UninitializedPropertyAccessException.
     */
    lateinit var paramsMap: Map<String, Any>

    override suspend fun request(
        hybridLoginRequest: HybridLoginRequestor.HybridLoginRequest
    ): HybridLoginRequestor.HybridLoginResult {

        val httpRequest = createHttpRequest(hybridLoginRequest)

        // Only a NetworkException from send becomes an Error result; anything else, including
        // failures while building the request above, propagates to the caller.
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            // When the response is not successful, its own error message is used, falling back to
            // "Bad Response" when it has none.
            if (response.isSuccessful())
                HybridLoginRequestor.HybridLoginResult.Success
            else
                HybridLoginRequestor.HybridLoginResult.Error(
                    message = response.getErrorMessage() ?: "Bad Response"
                )
        } catch (e: NetworkException) {
            HybridLoginRequestor.HybridLoginResult.Error(
                message = e.localizedMessage ?: "Login Failed"
            )
        }
    }

    private fun createHttpRequest(req: HybridLoginRequestor.HybridLoginRequest): HttpRequest {
        // Build paramMap
        val datasetItems = req.requiredDataset.map {
            it.toParamsMap()
        }

        val headers = mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            "Organization-Id" to req.organizationId,
            "Emp-Id" to req.userId,
            "Pidtoken" to req.pidToken
        )

        val selectedRole = req.selectedRole

        // Both branches require requestId and throw NullPointerException when it is null; the
        // role's public id is added to the body only when a role is selected.
        if (selectedRole != null) {
            val requestId = req.requestId!!
            paramsMap = mapOf(
                PARAM_KEY_DATASETS to datasetItems,
                PARAM_KEY_REQUESTID to requestId,
                PARAM_KEY_APP_ROLE to selectedRole.rolePublicId
            )
        } else {
            val requestId = req.requestId!!
            paramsMap = mapOf(
                PARAM_KEY_DATASETS to datasetItems,
                PARAM_KEY_REQUESTID to requestId,
            )
        }
        val body = AlneLioJsonUtil.mapToJsonObject(paramsMap).toString()

        // The custom headers are added after DEFAULT_HEADERS, so on a duplicate key these values
        // win.
        return HttpRequest(
            url = "https://live.login-service.example/api/v1/$ENDPOINT_SWIFT_LOGIN",
            method = HttpMethod.POST,
            headers = HttpRequest.DEFAULT_HEADERS + headers,
            body = body,
        )
    }

    companion object {
        private const val PARAM_KEY_DATASETS = "datasets"
        private const val PARAM_KEY_REQUESTID = "request_id"
        private const val PARAM_KEY_APP_ROLE = "role_public_id"
        private const val PARAM_KEY_PUBLIC_ID = "public_id"
        private const val PARAM_KEY_DATA = "data"
        private const val ENDPOINT_SWIFT_LOGIN = "swift/windows-complete"
        /**
         * Each dataset becomes a map with its public id under "public_id" and its data, converted
         * through String(...), under "data".
         */
        private fun DatasetPublicIdAndData.toParamsMap(): Map<String, String> {
            return mapOf(
                PARAM_KEY_PUBLIC_ID to this.publicId,
                PARAM_KEY_DATA to String(this.data)
            )
        }
    }


}
