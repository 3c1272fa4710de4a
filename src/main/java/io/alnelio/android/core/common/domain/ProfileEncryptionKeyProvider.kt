/*
 * Abstracts turning a profile PIN plus that profile's salt into a SecretKey.
 */
package io.alnelio.android.core.common.domain

import javax.crypto.SecretKey

interface ProfileEncryptionKeyProvider {
    fun get(profilePin: String, profileSalt: ByteArray): SecretKey
}
