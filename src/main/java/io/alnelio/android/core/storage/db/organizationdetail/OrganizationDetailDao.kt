/*
 * Reads, writes and deletes organization_detail rows, which are keyed by organization id and
 * looked up by public id.
 */
package io.alnelio.android.core.storage.db.organizationdetail

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Data Access Object containing queries for organization detail table.
 */
@Dao
interface OrganizationDetailDao {
    /**
     * Yields null when no row has this publicId; the unique index on publicId means at most one
     * row can match.
     */
    @Query(
        "SELECT organizationId FROM organization_detail " +
                "WHERE publicId = :publicId "
    )
    fun getOrganizationId(publicId: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(organizationDetailEntity: OrganizationDetailEntity)


    @Query("DELETE FROM organization_detail WHERE organizationId = :organizationId")
    fun delete(organizationId: String)
}
