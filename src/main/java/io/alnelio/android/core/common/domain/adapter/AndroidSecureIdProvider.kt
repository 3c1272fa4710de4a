/*
 * Reads ANDROID_ID from the secure settings through the context's content resolver on every get
 * call, and returns it as the device id.
 */
package io.alnelio.android.core.common.domain.adapter

import android.content.Context
import android.provider.Settings
import io.alnelio.android.core.common.domain.DeviceIdProvider

/**
 * The device's ANDROID_ID, the id the app's screens show. It is part of the PIN key, so it must not
 * change while profiles are kept.
 */
class AndroidSecureIdProvider(private val context: Context) : DeviceIdProvider {
    override fun get(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
