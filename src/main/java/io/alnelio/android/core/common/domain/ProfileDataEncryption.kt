/*
 * Declares symmetric encryption and decryption of profile bytes with a SecretKey. The encrypt
 * method lists the JCA exceptions it can throw. Decryption failures have their own wrapper
 * exception.
 */
package io.alnelio.android.core.common.domain

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

interface ProfileDataEncryption {

    fun decrypt(key: SecretKey, encryptedProfileData: ByteArray): ByteArray

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(key: SecretKey, profileData: ByteArray): ByteArray

    /**
     * As a RuntimeException, it needs no throws declaration when wrapping the cause.
     */
    class DecryptionException(cause: Throwable) : RuntimeException(cause)
}
