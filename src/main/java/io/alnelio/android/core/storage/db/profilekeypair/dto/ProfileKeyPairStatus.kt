/*
 * Room result class mapping the public_key_uploaded column into one Boolean.
 */
package io.alnelio.android.core.storage.db.profilekeypair.dto

import androidx.room.ColumnInfo

data class ProfileKeyPairStatus(
    @ColumnInfo("public_key_uploaded")
    val publicKeyUploaded: Boolean
)
