/*
 * Query row pairing a dataset's publicId with its non-null data bytes.
 */
package io.alnelio.android.core.storage.db.dataset.dto

import androidx.room.ColumnInfo

data class DatasetPublicIdAndData(
    val publicId: String,
    @ColumnInfo(name = "data") val data: ByteArray
)
