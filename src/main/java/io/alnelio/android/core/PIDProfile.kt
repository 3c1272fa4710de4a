/*
 * A value that pairs a profile id with its name and is handed to result callbacks.
 */
package io.alnelio.android.core

data class PIDProfile(val id: Long, val name: String)
