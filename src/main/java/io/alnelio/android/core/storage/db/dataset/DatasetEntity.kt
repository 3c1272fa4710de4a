/*
 * Room table of datasets, each owned by a profile through profile_id; deleting that profile
 * cascades to its datasets.
 */
package io.alnelio.android.core.storage.db.dataset

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import io.alnelio.android.core.storage.db.profile.ProfileEntity

@Entity(
    tableName = "datasets",
    indices = [Index(value = ["profile_id"])],
    foreignKeys = [ForeignKey(
        entity = ProfileEntity::class,
        parentColumns = ["id"],
        childColumns = ["profile_id"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class DatasetEntity(
        val name: String,
        val type: String,
        val schema: String,
        @ColumnInfo(name = "data") val data: ByteArray? = null,
        val signature: String,
        val verified: Boolean = false,
        @PrimaryKey val publicId: String,
        @ColumnInfo(name = "profile_id") val profileId: Long
)
