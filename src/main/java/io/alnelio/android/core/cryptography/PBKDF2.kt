/*
 * Derives a SecretKey from a password and salt with PBKDF2, by default using 100000 iterations and
 * 256 bits of output. The HMAC is chosen by API level: SHA-256 on Android O and above, SHA-1
 * below. The same password and salt therefore give different keys on the two sides of that
 * boundary.
 */
package io.alnelio.android.core.cryptography

import android.os.Build
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal class PBKDF2 {

    fun derive(
        password: String,
        salt: ByteArray,
        iterations: Int = PBKDF2_ITERATIONS,
        derivedKeyLength: Int = PBKDF2_KEY_LENGTH
    ): SecretKey {
        val keySpec = PBEKeySpec(
            password.toCharArray(),
            salt,
            iterations,
            derivedKeyLength
        )
        return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            .generateSecret(keySpec)
    }

    companion object {

        private val PBKDF2_ALGORITHM = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            "PBKDF2withHmacSHA256" else "PBKDF2WithHmacSHA1"

        private const val PBKDF2_ITERATIONS: Int = 100000
        /**
         * The length is in bits, so 256 means a 32-byte key.
         */
        private const val PBKDF2_KEY_LENGTH: Int = 256
    }
}
