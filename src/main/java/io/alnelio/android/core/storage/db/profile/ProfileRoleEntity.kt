/*
 * Maps one profile_role row: a role's name, public id and private key, tied to a profile id.
 */
package io.alnelio.android.core.storage.db.profile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "profile_role"
)
data class ProfileRoleEntity(

    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "profile_id") val profileid : Long,
    @ColumnInfo(name = "role_name") val role_name : String,
    @ColumnInfo(name ="role_public_id") val role_public_id : String,
    @ColumnInfo(name ="role_private_key") val role_private_key : String
)
