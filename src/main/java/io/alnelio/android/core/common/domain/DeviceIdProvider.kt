package io.alnelio.android.core.common.domain

/**
 * Supplies a device identifier as a String.
 */
internal interface DeviceIdProvider {
    fun get(): String
}
