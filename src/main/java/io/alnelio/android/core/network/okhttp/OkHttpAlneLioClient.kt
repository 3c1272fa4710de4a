/*
 * Sends an HttpRequest through one shared OkHttpClient and turns the reply into an HttpResponse.
 * execute builds the URL with any query parameters, a body for POST only, and the request's
 * headers, and then runs the call on the calling thread. The response is read in full and closed
 * before returning. Construction is private, so every caller goes through INSTANCE.
 */
package io.alnelio.android.core.network.okhttp

import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.HEADER_CONTENT_TYPE
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.HttpResponse
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The AlneLioHttpClient on OkHttp. Every status comes back as an HttpResponse; only a transport
 * failure throws (an IOException, which send turns into a NetworkException).
 */
class OkHttpAlneLioClient private constructor(
    private val okHttpClient: OkHttpClient
) : AlneLioHttpClient() {

    override suspend fun execute(request: HttpRequest): HttpResponse {
        // toHttpUrl throws IllegalArgumentException for a string that is not an http or https URL;
        // addQueryParameter encodes each name and value.
        val url = request.url.toHttpUrl().newBuilder().apply {
            request.queryParams?.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        // Only POST carries a body, typed by the request's own Content-Type header.
        val body = when (request.method) {
            HttpMethod.GET -> null
            // A missing body becomes an empty one because OkHttp refuses POST without a body; with
            // no Content-Type header the body carries no media type.
            HttpMethod.POST -> request.body.orEmpty()
                .toRequestBody(request.headers[HEADER_CONTENT_TYPE]?.toMediaTypeOrNull())
        }
        val okHttpRequest = Request.Builder()
            .url(url)
            .headers(request.headers.toHeaders())
            .method(request.method.name, body)
            .build()

        // use closes the response after the body string is read, so the connection returns to the
        // pool; an empty body gives null.
        return okHttpClient.newCall(okHttpRequest).execute().use { response ->
            HttpResponse(response.code, response.body?.string(), response.headers.toMultimap())
        }
    }

    companion object {
        /**
         * One client, and so one connection pool, for every host the app calls.
         */
        val INSTANCE = OkHttpAlneLioClient(OkHttpClient())
    }
}
