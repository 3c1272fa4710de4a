/*
 * Supplies a device identifier string through a single get call.
 */
package io.alnelio.android.core.common.domain

interface DeviceIdProvider {
    fun get(): String
}
