package io.alnelio.android.core.storage.db.signingkeypair.dto

/**
 * Generated equals compares these ByteArrays by reference, not by content.
 */
data class SigningKeyPair(
    val profileId: Long,
    val privateKey: ByteArray,
    val publicKey: ByteArray,
    val keyId: String,
    val secretKeyRing: ByteArray
)
