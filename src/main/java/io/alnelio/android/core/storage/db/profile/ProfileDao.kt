/*
 * Room queries that insert, count, delete and read profile rows. The reads project chosen columns
 * into dto classes, and aliases such as AS profileId rename snake_case columns to the names those
 * classes expect. The lookups by id are declared with non-null return types, so they expect the id
 * to exist.
 */
package io.alnelio.android.core.storage.db.profile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.alnelio.android.core.storage.db.profile.dto.OnlineLoginProfile
import io.alnelio.android.core.storage.db.profile.dto.ProfileDataForUploadingPublicKey
import io.alnelio.android.core.storage.db.profile.dto.ProfileDescription
import io.alnelio.android.core.storage.db.profile.dto.ProfileDisplayDetails
import io.alnelio.android.core.storage.db.profile.dto.ProfileIdAndName
import io.alnelio.android.core.storage.db.profile.dto.ProfileOrganizationIdAndSalt
import io.alnelio.android.core.storage.db.profile.dto.ProfileSeedAndSalt
import io.alnelio.android.core.storage.db.profile.dto.ProfileUserIdSeedAndSalt

/**
 * Data Access Object containing queries for Profile table.
 */
@Dao
interface ProfileDao {

    /**
     * ABORT makes a conflicting primary key throw a constraint exception. On success, the returned
     * Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun insert(profileEntity: ProfileEntity): Long

    /**
     * Rows are sorted by profile name.
     */
    @Query("SELECT profile.id AS profileId, profile.name AS profileName, " +
            "profile.organization_name AS organizationName FROM profile ORDER BY profile.name")
    fun getAll(): List<ProfileDescription>

    /**
     * CAST turns the integer id into text, so each result carries the id as a string; rows come
     * back sorted by name.
     */
    @Query(
        "SELECT CAST(id AS TEXT) AS id, name FROM profile " +
                "WHERE organization_id = :organizationId " +
                "ORDER BY name"
    )
    fun getIdNameOfProfilesHavingOrganizationId(organizationId: String): List<ProfileIdAndName>

    @Query(
        "SELECT seed, salt FROM profile " +
                "WHERE id = :profileId"
    )
    fun getProfileSeedAndSalt(profileId: Long): ProfileSeedAndSalt

    @Query(
        "SELECT user_id AS userId, user_full_name, seed, salt FROM profile " +
                "WHERE id = :profileId"
    )
    fun getProfileUserIdSeedAndSalt(profileId: Long): ProfileUserIdSeedAndSalt

    @Query(
        "SELECT organization_id AS organizationId, organization_name, salt FROM profile " +
                "WHERE id = :profileId"
    )
    fun getProfileOrganizationIdAndSalt(profileId: Long): ProfileOrganizationIdAndSalt

    @Query(
        "SELECT id, name, organization_name AS organizationName, user_full_name AS userFullName " +
                "FROM profile WHERE id = :profileId"
    )
    fun getProfileDisplayDetails(profileId: Long): ProfileDisplayDetails

    @Query(
        "SELECT user_id AS userId, organization_id AS organizationId, seed, salt " +
                "FROM profile WHERE id = :profileId"
    )
    fun getProfileDataForUploadingPublicKey(profileId: Long): ProfileDataForUploadingPublicKey

    /**
     * This query has no ORDER BY, unlike the name-sorted ones, so row order is whatever SQLite
     * returns.
     */
    @Query(
        "SELECT `id`, `organization_id` AS organizationId, `user_id` AS userId, `name` " +
                "FROM profile WHERE profile.organization_id = :organizationId"
    )
    fun getProfilesForOnlineLogin(organizationId: String): List<OnlineLoginProfile>

    @Query(
        "SELECT count(*) FROM profile " +
                "WHERE organization_id = :organizationId"
    )
    fun getNumberOfProfilesHavingOrganizationId(organizationId: String): Int

    @Query("SELECT salt FROM profile WHERE id = :profileId")
    fun getProfileSalt(profileId: Long): ByteArray

    @Query("SELECT seed FROM profile WHERE id = :profileId")
    fun getProfileSeed(profileId: Long): ByteArray

    /**
     * Counts profiles with exactly this name. The column's default BINARY collation makes the
     * match case-sensitive.
     */
    @Query("SELECT COUNT(*) FROM profile WHERE name = :name")
    fun getCount(name: String): Int

    @Query("SELECT organization_id FROM profile WHERE id = :profileId")
    fun getOrganizationIdOfProfile(profileId: Long): String

    /**
     * This overload of getCount matches the organization and user pair instead of the name; a
     * nonzero result means such a profile exists.
     */
    @Query("SELECT COUNT(*) FROM profile WHERE organization_id = :organizationId AND user_id = :userId")
    fun getCount(organizationId:String, userId: String):Int

    /**
     * Under the version 2 schema, ON DELETE CASCADE removes the dataset and profile_key_pair rows
     * that reference this id, when foreign keys are enforced. profile_role has no foreign key, so
     * its rows stay until ProfileRoleDao.deleteRecords removes them.
     */
    @Query("DELETE FROM profile WHERE id = :profileId")
    fun deleteProfileHavingId(profileId: Long)
}
