/*
 * Pairs a numeric id with a name string as one read-only value.
 */
package io.alnelio.android.core.storage.db.profile.dto

data class ProfileIdAndName(val id: Long, val name: String)
