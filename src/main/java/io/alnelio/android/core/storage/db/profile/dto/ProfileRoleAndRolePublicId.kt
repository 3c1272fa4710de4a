/*
 * Carries three strings, the role name, the role public id and the role private key, under
 * snake_case property names.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileRoleAndRolePublicId(
        val role_name: String,
        val role_public_id: String,
        val role_private_key: String
)
