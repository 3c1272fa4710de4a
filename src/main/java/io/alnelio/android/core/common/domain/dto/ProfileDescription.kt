/*
 * Pairs a numeric profile id with its display name.
 */
package io.alnelio.android.core.common.domain.dto

data class ProfileDescription(val profileId: Long, val profileName: String)
