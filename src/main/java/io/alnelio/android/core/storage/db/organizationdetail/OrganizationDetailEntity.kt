/*
 * Maps the organization_detail table, with one row for each organization id holding its public key
 * and public id.
 */
package io.alnelio.android.core.storage.db.organizationdetail

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Data class representing a row in the "organization_detail" table.
 */
@Entity(
    tableName = "organization_detail",
    indices = [
        Index(value = ["publicId"], unique = true)
    ]
)

/**
 * The unique index on publicId stops two organizations from sharing one. With the DAO's REPLACE
 * insert, such a clash deletes the older row instead of failing.
 */
data class OrganizationDetailEntity(
    @PrimaryKey @ColumnInfo(name = "organizationId") val organizationId: String,
    @ColumnInfo(name = "publicKey") val publicKey: String,
    @ColumnInfo(name = "publicId") val publicId: String,
)
