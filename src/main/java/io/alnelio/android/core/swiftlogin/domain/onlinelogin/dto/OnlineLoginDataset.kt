/*
 * Pairs a public identifier string with a raw byte array payload.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin.dto

data class OnlineLoginDataset(
    val publicId: String,
    val data: ByteArray,
)
