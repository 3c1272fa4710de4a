/*
 * Groups a user id string with seed and salt byte arrays in a single value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileUserIdSeedAndSalt(val userId: String, val seed: ByteArray, val salt: ByteArray)
