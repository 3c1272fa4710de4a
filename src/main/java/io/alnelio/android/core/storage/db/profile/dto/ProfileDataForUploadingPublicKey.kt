/*
 * Groups a user id and an organization id with two byte arrays, seed and salt, in a single value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileDataForUploadingPublicKey(
    val userId: String,
    val organizationId: String,
    val seed: ByteArray,
    val salt: ByteArray
)
