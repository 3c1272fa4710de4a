/*
 * Pairs a numeric profile id with the profile's name as one read-only value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileDescription(val profileId: Long, val profileName: String)
