package io.alnelio.vr5

/**
 * Data class: two profiles are equal only when both id and name match.
 */
data class Profile(
    val id: Long,
    val name: String
)
