/*
 * Encrypts and decrypts profile bytes with an AES secret key that the caller supplies. Each call
 * builds a new Cipher from the shared transformation string in the companion object. Encryption
 * lets the declared JCA exceptions escape. Decryption wraps any failure in
 * ProfileDataEncryption.DecryptionException, so callers only need to handle one type.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.ProfileDataEncryption
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

class ProfileDataEncryptionService : ProfileDataEncryption {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    override fun encrypt(key: SecretKey, profileData: ByteArray): ByteArray {
        // Because a new Cipher is made on every call, no cipher state is shared between calls or
        // threads.
        val cipher = Cipher.getInstance(AES_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // PKCS5 padding rounds the output up to the next whole 16-byte AES block, so 20 input
        // bytes become 32 and 16 input bytes become 32.
        return cipher.doFinal(profileData)
    }

    override fun decrypt(key: SecretKey, encryptedProfileData: ByteArray): ByteArray =
        try {
            val cipher = Cipher.getInstance(AES_ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, key)
            // doFinal strips the padding. Input whose length is not a multiple of 16 raises
            // IllegalBlockSizeException, which the catch below wraps.
            cipher.doFinal(encryptedProfileData)
        } catch (e: Exception) {
            // Catching Exception also covers failures from getInstance and init, such as an
            // unusable key. The original exception is handed to DecryptionException.
            throw ProfileDataEncryption.DecryptionException(e)
        }

    companion object {
        private const val AES_ALGORITHM = "AES/ECB/PKCS5PADDING"
    }
}
