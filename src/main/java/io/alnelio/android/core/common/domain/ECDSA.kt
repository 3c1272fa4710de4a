/*
 * Signs a message with an ECDSA private key given in encoded form, and declares the checked JCA
 * exceptions so Java callers must handle them.
 */
package io.alnelio.android.core.common.domain

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException

internal interface ECDSA {
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class
    )
    fun sign(message: ByteArray, encodedPrivateKey: ByteArray): ByteArray
}
