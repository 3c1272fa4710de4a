/*
 * Receives either a token string or an error message from a token request.
 */
package io.alnelio.android.core.addprofile.ui

interface TokenCallback {
    fun onTokenReceived(token: String)
    fun onError(error: String)
}
