/*
 * Status, body and multi-valued headers returned by execute.
 */
package io.alnelio.android.core.network

data class HttpResponse(
    val code: Int,
    val body: String?,
    val headers: Map<String, List<String>> = emptyMap()
) {

    fun isSuccessful(): Boolean {
        // Any 2xx counts as success: 204 passes, while 199 and 300 fail.
        return code in 200..299
    }
}
