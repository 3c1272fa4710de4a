/*
 * Pairs an organization id string with a salt byte array in a single value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileOrganizationIdAndSalt(val organizationId: String, val salt: ByteArray)
