/*
 * Holds a profile's numeric id together with its display names.
 */
package io.alnelio.android.core.viewprofile.domain.dto

data class ProfileDisplayDetails(
    val id: Long,
    val name: String,
    val organizationName: String,
    val userFullName: String
)
