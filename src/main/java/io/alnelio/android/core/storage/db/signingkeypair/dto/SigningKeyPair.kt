/*
 * Maps a profile's stored signing keys to Room columns: private and public key bytes, a key ID and
 * a secret key ring.
 */
package io.alnelio.android.core.storage.db.signingkeypair.dto

import androidx.room.ColumnInfo

data class SigningKeyPair(
    @ColumnInfo(name = "profile_id") val profileId: Long,
    @ColumnInfo(name = "private_key") val privateKey: ByteArray,
    @ColumnInfo(name = "public_key") val publicKey: ByteArray,
    @ColumnInfo(name = "key_id") val keyId: String,
    @ColumnInfo(name = "secret_key_ring") val secretKeyRing: ByteArray
)
