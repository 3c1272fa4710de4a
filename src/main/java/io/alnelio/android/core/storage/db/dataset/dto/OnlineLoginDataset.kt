/*
 * Row shape pairing a publicId with non-null data bytes.
 */
package io.alnelio.android.core.storage.db.dataset.dto

import androidx.room.ColumnInfo

data class OnlineLoginDataset(
    val publicId: String,
    @ColumnInfo(name = "data") val data: ByteArray
)
