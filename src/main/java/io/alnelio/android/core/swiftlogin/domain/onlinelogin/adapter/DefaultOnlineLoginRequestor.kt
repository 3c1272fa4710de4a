/*
 * Builds and sends the final POST for an online login and turns the reply into a Success or Error
 * result. request builds the HttpRequest before its try block, so only a NetworkException from
 * sending becomes an Error; anything thrown while building reaches the caller. createHttpRequest
 * merges the default headers with the login headers and picks one of several JSON body shapes,
 * depending on the selected role and on whether a trust level is present. It stores that body in
 * paramsMap and then serializes it. The machine id hash either comes from the request, with trust
 * score, level and version under health_status, or is a SHA-256 of the device id computed here.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter

import io.alnelio.android.core.common.domain.dto.DatasetPublicIdAndData
import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.OnlineLoginRequestor
import java.security.MessageDigest

/**
 * deviceId is hashed into the body of every request that has no trust level, for both default and
 * non-default roles.
 */
internal class DefaultOnlineLoginRequestor(
    private val alneLioHttpClient: AlneLioHttpClient,
    private val deviceId: String?
) : OnlineLoginRequestor {

    /**
     * Holds the body of the request being built. Each createHttpRequest call reassigns it just
     * before it is serialized; reading it before any assignment throws.
     */
    lateinit var paramsMap: Map<String, Any>

    override suspend fun request(
        onlineLoginRequest: OnlineLoginRequestor.OnlineLoginRequest
    ): OnlineLoginRequestor.OnlineLoginResult {
        val httpRequest = createHttpRequest(onlineLoginRequest)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            // Success carries nothing from the response body. Other statuses use the server's
            // error message, or "Bad response" when there is none.
            if (response.isSuccessful()) {
                OnlineLoginRequestor.OnlineLoginResult.Success
            } else {
                OnlineLoginRequestor.OnlineLoginResult.Error(response.getErrorMessage() ?: "Bad response")
            }
        } catch (e: NetworkException) {
            OnlineLoginRequestor.OnlineLoginResult.Error(e.localizedMessage ?: "Login failed")
        }
    }

    private fun createHttpRequest(
        onlineLoginRequest: OnlineLoginRequestor.OnlineLoginRequest
    ): HttpRequest {
        // The hash is computed on every call, even on paths whose body uses the request's
        // machineIdHash instead.
        val hashDeviceId = hashString(this.deviceId.toString())
        // With map plus, entries on the right replace entries with the same key from
        // DEFAULT_HEADERS, so the Content-Type set here wins.
        val headersMap = HttpRequest.DEFAULT_HEADERS + buildMap {
            put("Content-Type", CONTENT_TYPE_JSON)
            put("Organization-Id", onlineLoginRequest.organizationId)
            put("Emp-Id", onlineLoginRequest.userId)
            put("Pidtoken", onlineLoginRequest.pidToken)
            put(HEADER_KEY_Device_Platform, HEADER_VALUE_ANDROID)
            put(HEADER_KEY_AUTHENTICATION_MODE, onlineLoginRequest.swiftOnlineLoginStart)
        }

        // Each dataset becomes a map of public_id and its data bytes decoded as UTF-8 text.
        val datasets = onlineLoginRequest.requiredDatasets.map { it.toParamsMap() }
        var isValidRole = false
        val selectedRole = onlineLoginRequest.selectedRole
        val selectedRolePublicId = selectedRole?.rolePublicId
        val requiredAppRoleIds = onlineLoginRequest.requiredApproleIds
        val len = requiredAppRoleIds.size

        // A non-default role is only sent when it is one of the roles the app requires; any other
        // non-default role fails the login before a request is built.
        if (selectedRole != null && selectedRole.rolename != "DEFAULT") {
            // A non-empty trust level sends the caller's machineIdHash with a health_status block;
            // otherwise the body uses the locally hashed device id.
            if (!onlineLoginRequest.trustLevel.isNullOrEmpty()) {
                if (selectedRolePublicId != null) {
                    // Linear search: the role is valid only if its public id equals one of
                    // requiredApproleIds. An empty list rejects every non-default role.
                    for (i in 0 until len) {
                        if (selectedRolePublicId == requiredAppRoleIds[i]) {
                            isValidRole = true
                            break
                        }
                    }
                    if (isValidRole) {
                        paramsMap = mapOf(
                            PARAM_KEY_LOGIN_REQUEST_ID to onlineLoginRequest.authenticationId,
                            PARAM_KEY_DATASETS to datasets,
                            PARAM_KEY_RUQO to
                                    mapOf(
                                        PARAM_KEY_MACHINE_ID_HASH to onlineLoginRequest.machineIdHash,
                                        PARAM_KEY_HEALTH_STATUS to mapOf(
                                            PARAM_KEY_RUQO_TRUST_SCORE to onlineLoginRequest.totalScore,
                                            PARAM_KEY_RUQO_TRUST_LEVEL to onlineLoginRequest.trustLevel,
                                            PARAM_KEY_RUQO_VERSION to onlineLoginRequest.version,
                                        )
                                    ),
                            PARAM_KEY_APP_ROLE to selectedRole.rolePublicId)
                    } else {
                        // error throws IllegalStateException. createHttpRequest runs outside the
                        // try, so this leaves request as an exception rather than an Error result.
                        error("The selected role is not allowed for this login")
                    }
                }
            } else {
                // The same role check as above, but the body carries only the device id hash, with
                // no health_status.
                if (selectedRolePublicId != null) {
                    for (i in 0 until len) {
                        if (selectedRolePublicId == requiredAppRoleIds[i]) {
                            isValidRole = true
                            break
                        }
                    }
                    if (isValidRole) {
                        paramsMap = mapOf(
                            PARAM_KEY_LOGIN_REQUEST_ID to onlineLoginRequest.authenticationId,
                            PARAM_KEY_DATASETS to datasets,
                            PARAM_KEY_RUQO to
                                    mapOf(
                                        PARAM_KEY_MACHINE_ID_HASH to hashDeviceId),
                            PARAM_KEY_APP_ROLE to selectedRole.rolePublicId)
                    } else {
                        error("The selected role is not allowed for this login")
                    }
                }
            }

        } else {
            // A default role, or no role, sends no role_public_id.
            paramsMap = mapOf(
                PARAM_KEY_LOGIN_REQUEST_ID to onlineLoginRequest.authenticationId,
                PARAM_KEY_DATASETS to datasets,
                PARAM_KEY_RUQO to
                        mapOf(
                            PARAM_KEY_MACHINE_ID_HASH to hashDeviceId,
                        ),
            )
            // The choice of body between the caller's trust data and the local device hash mirrors
            // the non-default branch.
            if (!onlineLoginRequest.trustLevel.isNullOrEmpty()) {
                paramsMap = mapOf(
                    PARAM_KEY_LOGIN_REQUEST_ID to onlineLoginRequest.authenticationId,
                    PARAM_KEY_DATASETS to datasets,
                    PARAM_KEY_RUQO to
                            mapOf(
                                PARAM_KEY_MACHINE_ID_HASH to onlineLoginRequest.machineIdHash,
                                PARAM_KEY_HEALTH_STATUS to mapOf(
                                    PARAM_KEY_RUQO_TRUST_SCORE to onlineLoginRequest.totalScore,
                                    PARAM_KEY_RUQO_TRUST_LEVEL to onlineLoginRequest.trustLevel,
                                    PARAM_KEY_RUQO_VERSION to onlineLoginRequest.version,
                                )
                            ),
                    )
            } else {
                paramsMap = mapOf(
                    PARAM_KEY_LOGIN_REQUEST_ID to onlineLoginRequest.authenticationId,
                    PARAM_KEY_DATASETS to datasets,
                    PARAM_KEY_RUQO to
                            mapOf(
                                PARAM_KEY_MACHINE_ID_HASH to hashDeviceId),
                )
            }
        }
        // The body is the JSON form of whichever map the branches above assigned.
        val body = AlneLioJsonUtil
            .mapToJsonObject(paramsMap)
            .toString()
        return HttpRequest(
            url = "https://login.example/api/v1/$ENDPOINT_SWIFT_LOGIN",
            method = HttpMethod.POST,
            headers = headersMap,
            body = body
        )
    }

    /**
     * SHA-256 gives 32 bytes, and each byte is written as two lowercase hex digits, so the result
     * is always 64 characters. For example, byte 10 becomes "0a" and byte -1 becomes "ff".
     */
    private fun hashString(deviceID: String?): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = deviceID?.toByteArray()
        val digest = md.digest(bytes)
        return digest.fold("", { str, it -> str + "%02x".format(it) })
    }

    companion object {
        private const val ENDPOINT_SWIFT_LOGIN = "swift/complete"
        private const val HEADER_KEY_Device_Platform = "Device-Platform"
        private const val HEADER_KEY_AUTHENTICATION_MODE = "Authentication-Mode"
        private const val HEADER_VALUE_ANDROID = "Android"
        private const val PARAM_KEY_APP_ROLE = "role_public_id"
        private const val PARAM_KEY_LOGIN_REQUEST_ID = "qr_id"
        private const val PARAM_KEY_DATASETS = "datasets"
        private const val PARAM_KEY_RUQO = "ruqo"
        private const val PARAM_KEY_MACHINE_ID_HASH = "machine_id_hash"
        private const val PARAM_KEY_RUQO_TRUST_SCORE = "trust_score"
        private const val PARAM_KEY_RUQO_TRUST_LEVEL = "trust_level"
        private const val PARAM_KEY_RUQO_VERSION = "version"
        private const val PARAM_KEY_HEALTH_STATUS = "health_status"
        private const val PARAM_KEY_DATA = "data"
        private const val PARAM_KEY_PUBLIC_ID = "public_id"

        /**
         * Turns a dataset into the wire shape {"public_id": ..., "data": ...}, with the raw bytes
         * read as UTF-8.
         */
        private fun DatasetPublicIdAndData.toParamsMap(): Map<String, String> =
            mapOf(
                PARAM_KEY_PUBLIC_ID to publicId,
                PARAM_KEY_DATA to data.toString(Charsets.UTF_8),
            )
    }
}
