/*
 * Room table storing a profile's key pair plus a flag telling whether its public key was uploaded.
 */
package io.alnelio.android.core.storage.db.profilekeypair

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    indices = [Index(value = ["profile_id"])]
)
/**
 * A new row starts with id 0 so Room assigns the key on insert, and with the upload flag false.
 */
data class ProfileKeyPairEntity(

    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    @ColumnInfo(name = "private_key")
    val privateKey: ByteArray,

    @ColumnInfo(name = "public_key")
    val publicKey: ByteArray,

    @ColumnInfo(name = "profile_id")
    val profileId: Long,

    @ColumnInfo(name="public_key_uploaded")
    val publicKeyUploaded: Boolean = false

)
