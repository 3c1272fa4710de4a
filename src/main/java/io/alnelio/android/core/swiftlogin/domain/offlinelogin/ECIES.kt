/*
 * Holds the shared pieces for elliptic-curve decryption. Subclasses implement decrypt from cipher
 * text, an encoded client private key and a compressed peer public key, and use deriveSecretKey to
 * turn the agreed shared secret into an AES key. The companion supplies the default curve, IV and
 * AES transformation, and ECIESException wraps key and decryption failures.
 */
package io.alnelio.android.core.swiftlogin.domain.offlinelogin

import java.security.MessageDigest

abstract class ECIES {

    // AES key is the first 16 bytes of the SHA-512 digest of the shared secret
    protected fun deriveSecretKey(sharedSecret: ByteArray): ByteArray {
        val key = MessageDigest.getInstance("SHA-512").digest(sharedSecret)
        return key.copyOf(16)
    }

    abstract fun decrypt(
        cipherText: ByteArray,
        encodedClientPrivateKey: ByteArray,
        compressedPeerPublicKey: ByteArray,
    ): String

    companion object {
        @JvmStatic
        protected val DEFAULT_EC_CURVE = "secp256k1"
        @JvmStatic
        protected val DEFAULT_ECIES_IV = "MDEyMzQ1Njc4OTAxMjM0NQ=="
        @JvmStatic
        protected val AES_ALGORITHM = "AES/CBC/PKCS5PADDING"
    }

    internal sealed class ECIESException : RuntimeException {
        constructor(cause: Throwable) : super(cause)

        class InvalidKeyException(cause: Throwable): ECIESException(cause)

        class ECIESDecryptionException(cause: Throwable): ECIESException(cause)
    }
}
