/*
 * Groups a numeric id with organization, user and name strings.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin.dto

data class OnlineLoginProfile(
    val id: Long,
    val organizationId: String,
    val userId: String,
    val name: String,
)
