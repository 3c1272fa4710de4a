/*
 * Holds a profile's id and name along with an organization name and a user's full name.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileDisplayDetails(
    val id: Long,
    val name: String,
    val organizationName: String,
    val userFullName: String,
)
