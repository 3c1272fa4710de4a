/*
 * Groups three code strings, labelled on-screen, SMS and email.
 */
package io.alnelio.android.core.common.domain.dto

data class OSMCode(
    val onscreenCode: String,
    val smsCode: String,
    val emailCode: String
)
