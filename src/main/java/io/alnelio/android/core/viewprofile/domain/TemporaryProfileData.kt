/*
 * Pairs a host name with a socket ID as one value.
 */
package io.alnelio.android.core.viewprofile.domain

/**
 * Equality and hashing compare both fields.
 */
data class TemporaryProfileData(
    val hostName: String,
    val socketID: String
)
