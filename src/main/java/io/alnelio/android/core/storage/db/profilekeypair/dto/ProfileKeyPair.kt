/*
 * Room result class for queries selecting profile_id, private_key and public_key, matched by
 * column name.
 */
package io.alnelio.android.core.storage.db.profilekeypair.dto

import androidx.room.ColumnInfo

data class ProfileKeyPair(
    @ColumnInfo(name = "profile_id")
    val profileId: Long,

    @ColumnInfo(name = "private_key")
    val privateKey: ByteArray,

    @ColumnInfo(name = "public_key")
    val publicKey: ByteArray
)
