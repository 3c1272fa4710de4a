/*
 * Room table of signing keys, each row tying a key_id, its key pair and secret key ring to a
 * profile.
 */
package io.alnelio.android.core.storage.db.signingkeypair

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    indices = [Index(value = ["profile_id"])]
)
/**
 * Id defaults to 0 so Room generates it on insert; profile_id is indexed for per-profile queries.
 */
data class SigningKeyPairEntity(

    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    @ColumnInfo(name = "profile_id")
    val profileId: Long,

    @ColumnInfo(name = "private_key")
    val privateKey: ByteArray,


    @ColumnInfo(name = "public_key")
    val publickey: ByteArray,

    @ColumnInfo(name = "key_id")
    val keyId: String,

    @ColumnInfo(name = "secret_key_ring")
    val secretKeyRing: ByteArray,

)
