/*
 * Saves organization records and finds an organization id by its public id, or returns null if
 * nothing matches. Deletion goes by organization id.
 */
package io.alnelio.android.core.common.domain

interface OrganizationDetailDatabase {

    data class OrganizationDetail(
        val organizationId: String,
        val publicKey: String,
        val publicId: String
    )

    suspend fun save(organizationDetail: OrganizationDetail)

    suspend fun getOrganizationId(publicId: String): String?

    suspend fun delete(organizationId: String)
}
