/*
 * Pairs two byte arrays, seed and salt, in a single value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileSeedAndSalt(val seed: ByteArray, val salt: ByteArray)
