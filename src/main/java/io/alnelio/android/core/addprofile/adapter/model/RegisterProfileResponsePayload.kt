/*
 * Holds the user id and on-screen code from a registration response.
 */
package io.alnelio.android.core.addprofile.adapter.model

data class RegisterProfileResponsePayload(
    val userId: String,
    val onscreenCode: String
)
