/*
 * Fetches the role public id linked to an authentication id with a GET and wraps it in a Success
 * or Error result. download builds the request and sends it. On a successful status, it parses the
 * body with RolesResponseFromAuthIDParser and returns its rolePublicId; other statuses give the
 * server's error message, or "Bad Response" when there is none. Only NetworkException is caught,
 * so exceptions of any other type, including any the parser raises, propagate to the caller.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter

import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.network.resolveBody
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.RoleFromAuthenticationIDRequestor
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter.model.parser.RolesResponseFromAuthIDParser

internal class DefaultRolesFromAuthenticationIDRequestor(
    private val alneLioHttpClient: AlneLioHttpClient
) : RoleFromAuthenticationIDRequestor {

    override suspend fun download(roleFromAuthenticationIDRequest: RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDRequest): RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult {
        val httpRequest = createHttpRequest(roleFromAuthenticationIDRequest)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            if (response.isSuccessful()) {
                // Parsing happens only after a successful status, so error bodies are never fed to
                // the roles parser.
                val body = response.resolveBody(RolesResponseFromAuthIDParser())
                RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Success(body.rolePublicId)
            } else {
                RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Error(response.getErrorMessage() ?: "Bad Response")
            }
        } catch (e: NetworkException) {
            // Both failure paths fall back to the same "Bad Response" text when no message is
            // available.
            RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDResult.Error(e.localizedMessage ?: "Bad Response")
        }
    }

    private fun createHttpRequest(
        roleFromAuthenticationIDRequest: RoleFromAuthenticationIDRequestor.RoleFromAuthenticationIDRequest
    ): HttpRequest {
        // The authentication id is placed between the two path pieces as is. For example, id "abc"
        // gives ".../api/v1/swift/abc/roles".
        val url =
            "https://login.example/api/v1/$ENDPOINT_DOWNLOAD_ROLES_START${roleFromAuthenticationIDRequest.authenticationId}$ENDPOINT_DOWNLOAD_ROLES_END"
        val headersMap = HttpRequest.DEFAULT_HEADERS + buildMap {
            put("Content-Type", CONTENT_TYPE_JSON)
        }
        return HttpRequest(
            url = url,
            method = HttpMethod.GET,
            headers = headersMap
        )
    }

    /**
     * The request path is split into two pieces so that the authentication id can be inserted
     * between them.
     */
    companion object {
        private const val ENDPOINT_DOWNLOAD_ROLES_START = "swift/"
        private const val ENDPOINT_DOWNLOAD_ROLES_END = "/roles"
    }
}
