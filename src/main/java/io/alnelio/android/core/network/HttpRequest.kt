/*
 * Immutable description of an outgoing request, which AlneLioHttpClient.execute consumes.
 */
package io.alnelio.android.core.network

/**
 * Query parameters and body are optional and default to null.
 */
data class HttpRequest(
    val url: String,
    val method: HttpMethod,
    val headers: Map<String, String>,
    val queryParams: Map<String, String>? = null,
    val body: String? = null
) {

    companion object {
        private const val HEADER_ACCEPT = "Accept"
        private const val HEADER_ACCEPT_CHARSET = "Accept-Charset"
        /**
         * One shared mutable map, so any change to it is seen by every caller that uses it; its
         * values resolve to "application/json" and the UTF-8 charset name.
         */
        val DEFAULT_HEADERS: MutableMap<String, String> = mutableMapOf(
            HEADER_ACCEPT to MEDIA_TYPE_JSON,
            HEADER_ACCEPT_CHARSET to CHARSET
        )
    }
}
