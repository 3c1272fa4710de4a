/*
 * Holds a numeric profile id together with the organization id, user id and name strings as one
 * read-only value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class OnlineLoginProfile(
    val id: Long,
    val organizationId: String,
    val userId: String,
    val name: String
)
