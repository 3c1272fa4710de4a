/*
 * Derives a profile's SecretKey with PBKDF2 from the PIN joined with the device id, salted with
 * the profile salt, so the key depends on the PIN, the device id and the salt.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.DeviceIdProvider
import io.alnelio.android.core.common.domain.ProfileEncryptionKeyProvider
import io.alnelio.android.core.cryptography.PBKDF2

import javax.crypto.SecretKey

class DefaultProfileEncryptionKeyProvider(private val deviceIdProvider: DeviceIdProvider) : ProfileEncryptionKeyProvider {
    override fun get(
        profilePin: String,
        profileSalt: ByteArray
    ): SecretKey = PBKDF2().derive("$profilePin${deviceIdProvider.get()}", profileSalt)
}
