/*
 * Sends three kinds of POST requests to the hard-coded API base through the injected HTTP client,
 * and turns each reply into a Success or Error result. Each public method uses a matching private
 * builder. The builder merges the default headers with organization, user and token headers, then
 * serializes a small parameter map into a JSON body. Every builder writes the shared paramsMap
 * field just before it serializes it, so that field holds the body map of the request built last.
 * A NetworkException becomes an Error result instead of escaping to the caller.
 */
package io.alnelio.android.core.viewprofile.adapter

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.viewprofile.domain.TemporaryProfileDetailsRequestor

internal class DefaultTemporaryProfileDetailsRequestor(
    private val alneLioHttpClient: AlneLioHttpClient
) : TemporaryProfileDetailsRequestor {
    /**
     * Stays uninitialized until one of the three builders runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var paramsMap:Map<String, Any>

    /**
     * A reply counts as success only when isSuccessful() holds. Otherwise the result carries the
     * server's error message, or "Bad response" when none can be read. Only NetworkException is
     * caught; any other exception propagates.
     */
    override suspend fun request(
        temporaryProfileDetailsRequest: TemporaryProfileDetailsRequestor.TemporaryProfileDetailsRequest
    ): TemporaryProfileDetailsRequestor.TemporaryProfileDetailsResult {
        val httpRequest = createHttpRequest(temporaryProfileDetailsRequest)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            if (response.isSuccessful()) {
                TemporaryProfileDetailsRequestor.TemporaryProfileDetailsResult.Success
            } else {
                val errorMessage = response.getErrorMessage()

                TemporaryProfileDetailsRequestor.TemporaryProfileDetailsResult.Error(
                    errorMessage ?: "Bad response"
                )
            }
        } catch (e: NetworkException) {
            // Turns a transport failure into an Error result, using the fixed fallback text when
            // the exception has no localized message.
            TemporaryProfileDetailsRequestor.TemporaryProfileDetailsResult.Error(
                e.localizedMessage ?: "Login Failed"
            )
        }
    }

    /**
     * Follows the same send, check and fallback flow as request, but targets the activation
     * endpoint.
     */
    override suspend fun ProfileActivation(
        profileActivationRequest: TemporaryProfileDetailsRequestor.ProfileActivationRequest
    ): TemporaryProfileDetailsRequestor.profileActivationResult {
        //Handling profile ACtivation
        val httpRequest = createProfileActivationHttpRequest(profileActivationRequest)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            if (response.isSuccessful()) {
                TemporaryProfileDetailsRequestor.profileActivationResult.Success
            } else {
                val errorMessage = response.getErrorMessage()
                TemporaryProfileDetailsRequestor.profileActivationResult.Error(
                    errorMessage ?: "Bad response"
                )
            }
        } catch (e: NetworkException) {
            TemporaryProfileDetailsRequestor.profileActivationResult.Error(
                e.localizedMessage ?: "Login Failed"
            )
        }
    }

    /**
     * Works like ProfileActivation, but targets the deactivation endpoint; the request shape is
     * the same.
     */
    override suspend fun ProfileDeActivation(
        profileDeActivationRequest: TemporaryProfileDetailsRequestor.ProfileDeActivationRequest
    ): TemporaryProfileDetailsRequestor.profileDeActivationResult {
        //Handling profile DeACtivation
        val httpRequest = createProfileDeActivationHttpRequest(profileDeActivationRequest)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            if (response.isSuccessful()) {
                TemporaryProfileDetailsRequestor.profileDeActivationResult.Success
            } else {
                val errorMessage = response.getErrorMessage()
                TemporaryProfileDetailsRequestor.profileDeActivationResult.Error(
                    errorMessage ?: "Bad response"
                )
            }
        } catch (e: NetworkException) {
            TemporaryProfileDetailsRequestor.profileDeActivationResult.Error(
                e.localizedMessage ?: "Login Failed"
            )
        }
    }
    /**
     * Unlike the relay builder, this one adds a device_type header, and its body holds one key.
     */
    private fun createProfileActivationHttpRequest(
        profileActivationRequest: TemporaryProfileDetailsRequestor.ProfileActivationRequest
    ): HttpRequest {

        val baseUrl = "https://api.service.example/api/v2/"
        val url = baseUrl + ENDPOINT_PROFILE_ACTIVATION
        val method = HttpMethod.POST
        // Kotlin map addition lets right-hand entries replace default entries that have the same
        // key, so these values win over DEFAULT_HEADERS on any clash.
        val headers = HttpRequest.DEFAULT_HEADERS + mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            "Organization-Id" to profileActivationRequest.organizationId,
            "Emp-Id" to profileActivationRequest.userId,
            "Pidtoken" to profileActivationRequest.pidToken,
            PARAM_KEY_DEVICE_TYPE to DEVICE_TYPE
        )
        // For an osmPublicID of "x", the body becomes {"public_id":"x"}.
        paramsMap = mapOf(
            PARAM_KEY_OSM_PUBLIC_ID to profileActivationRequest.osmPublicID
        )

        val paramsJsonString = AlneLioJsonUtil.mapToJsonObject(paramsMap).toString()

        return HttpRequest(url, method, headers, body = paramsJsonString)
    }

    private fun createProfileDeActivationHttpRequest(
        profileDeActivationRequest: TemporaryProfileDetailsRequestor.ProfileDeActivationRequest
    ): HttpRequest {

        val baseUrl = "https://api.service.example/api/v2/"
        val url = baseUrl + ENDPOINT_PROFILE_DEACTIVATION
        val method = HttpMethod.POST
        // Uses the same header set as the activation builder, including device_type.
        val headers = HttpRequest.DEFAULT_HEADERS + mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            "Organization-Id" to profileDeActivationRequest.organizationId,
            "Emp-Id" to profileDeActivationRequest.userId,
            "Pidtoken" to profileDeActivationRequest.pidToken,
            PARAM_KEY_DEVICE_TYPE to DEVICE_TYPE
        )
        // Uses the same single-key body as activation; only the endpoint differs.
        paramsMap = mapOf(
            PARAM_KEY_OSM_PUBLIC_ID to profileDeActivationRequest.osmPublicID
        )

        val paramsJsonString = AlneLioJsonUtil.mapToJsonObject(paramsMap).toString()

        return HttpRequest(url, method, headers, body = paramsJsonString)
    }

    private fun createHttpRequest(
        temporaryProfileDetailsRequest: TemporaryProfileDetailsRequestor.TemporaryProfileDetailsRequest
    ): HttpRequest {

        val baseUrl = "https://api.service.example/api/v2/"
        val url = baseUrl + ENDPOINT_PROFILE_DETAILS_RELAY
        val method = HttpMethod.POST
        // This header set has no device_type entry, unlike the activation and deactivation
        // headers.
        val headers = HttpRequest.DEFAULT_HEADERS + mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            "Organization-Id" to temporaryProfileDetailsRequest.organizationId,
            "Emp-Id" to temporaryProfileDetailsRequest.userId,
            "Pidtoken" to temporaryProfileDetailsRequest.pidToken
        )
        // Each dataset becomes a nested map, so the body holds "datasets" as a JSON array of
        // objects plus the socket and host name values. An empty requiredDatasets list yields an
        // empty array.
        paramsMap = mapOf(
            PARAM_KEY_DATASETS to temporaryProfileDetailsRequest.requiredDatasets.map { it.toParamsMap() },
            PARAM_KEY_SOCKET_ID to temporaryProfileDetailsRequest.socketID,
            PARAM_KEY_HOST_NAME to temporaryProfileDetailsRequest.Hoastname
        )

        val paramsJsonString = AlneLioJsonUtil.mapToJsonObject(paramsMap).toString()

        return HttpRequest(url, method, headers, body = paramsJsonString)
    }
    companion object {
        /**
         * Each endpoint is appended to the base URL inside its builder, for example base plus
         * "employees/activate-osm".
         */
        private const val ENDPOINT_PROFILE_DETAILS_RELAY = "employees/authvr5/relay"
        private const val ENDPOINT_PROFILE_ACTIVATION = "employees/activate-osm"
        private const val ENDPOINT_PROFILE_DEACTIVATION = "employees/deactivate-osm"
        private const val PARAM_KEY_DATASETS = "datasets"
        /**
         * This key is also the value of PARAM_KEY_OSM_PUBLIC_ID, so dataset entries and activation
         * bodies use the same "public_id" key.
         */
        private const val PARAM_KEY_PUBLIC_ID = "public_id"
        private const val PARAM_KEY_DATA = "data"
        /**
         * Sent only as the device_type header value, on activation and deactivation requests.
         */
        private const val DEVICE_TYPE = "NEO"
        private const val PARAM_KEY_SOCKET_ID = "socket_id"
        private const val PARAM_KEY_HOST_NAME = "device_hostname"
        private const val PARAM_KEY_OSM_PUBLIC_ID = "public_id"
        private const val PARAM_KEY_DEVICE_TYPE = "device_type"



        /**
         * Builds the per-dataset JSON object, converting data to a String with String(...) so the
         * body carries it as text under "data".
         */
        private fun DatasetPublicIdAndData.toParamsMap():Map<String,String> {
            return mapOf(
                PARAM_KEY_PUBLIC_ID to publicId,
                PARAM_KEY_DATA to String(data)
            )
        }
    }


}
