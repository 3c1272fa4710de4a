package io.alnelio.android.core.swiftlogin.ui.common

/**
 * As a data class, equality compares both id and name.
 */
data class SwiftLoginProfile(val id: Long, val name: String)
