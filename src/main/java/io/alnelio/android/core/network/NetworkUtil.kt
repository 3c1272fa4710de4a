/*
 * Holds the shared header names, the content types and the response helpers. resolveBody turns an
 * HttpResponse into a parsed value, or into a NetworkException. On failure it uses getErrorMessage
 * to read the server's user_error text.
 */
package io.alnelio.android.core.network

import io.alnelio.android.core.common.util.JsonParser
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Charsets

internal const val KEY_HTTP_RESPONSE_ERROR_MESSAGE = "user_error"

internal const val HEADER_CONTENT_TYPE = "Content-Type"
internal const val HEADER_EMPLOYEE_ID = "Emp-Id"
internal const val HEADER_ORGANIZATION_ID = "Organization-Id"
internal const val HEADER_PID_TOKEN = "Pidtoken"

internal const val MEDIA_TYPE_JSON = "application/json"

internal val CHARSET: String = Charsets.UTF_8.name()

/**
 * Evaluates to "application/json; charset=UTF-8".
 */
internal val CONTENT_TYPE_JSON = "$MEDIA_TYPE_JSON; charset=$CHARSET"

/**
 * Returns null in every failure case: a null body, a body that is not JSON, or a missing
 * user_error key. All of these raise exceptions that the catch absorbs.
 */
internal fun HttpResponse.getErrorMessage(): String? {
    return try {
        checkNotNull(body) { "Error body cannot be null" }.let {
            JSONObject(it).getString(KEY_HTTP_RESPONSE_ERROR_MESSAGE)
        }
    } catch (exception: Exception) {
        return null
    }
}

@Throws(NetworkException::class)
internal fun <T> HttpResponse.resolveBody(
    jsonParser: JsonParser<T>
): T {
    // A null or blank body fails before the status is checked, even for an error response.
    if(body.isNullOrBlank()) {
        throw NetworkException("Bad response")
    }
    if (isSuccessful()) {
        try {
            // If the parser returns null, control falls through to the final "Bad response" throw.
            jsonParser.parse(JSONObject(body.orEmpty()))?.let { parsedBody ->
                return parsedBody
            }
        } catch (e: JSONException) {
            throw NetworkException("Bad response")
        }
    } else {
        // A non-2xx response that has no readable user_error also ends at the generic throw below.
        this.getErrorMessage()?.let { errorMessage ->
            throw NetworkException(errorMessage)
        }
    }
    throw NetworkException("Bad response")
}
