/*
 * The request methods an HttpRequest can carry.
 */
package io.alnelio.android.core.network

enum class HttpMethod {
    GET,
    POST,
}
