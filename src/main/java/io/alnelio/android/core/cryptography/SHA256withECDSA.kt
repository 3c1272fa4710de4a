/*
 * Signs a message with ECDSA over its SHA-256 digest through the BouncyCastle provider. An EC
 * KeyFactory parses the PKCS#8-encoded private key. A Signature is then initialised with that key,
 * fed the whole message and signed. Each call creates new KeyFactory and Signature objects, so no
 * state carries over between calls.
 */
package io.alnelio.android.core.cryptography

import io.alnelio.android.core.common.domain.ECDSA
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Implementation class for ECDSA Digital signature
 * for providing SHA-256 with ECDSA algorithm components
 *
 */
internal class SHA256withECDSA: ECDSA {

    companion object {
        private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        InvalidKeySpecException::class
    )
    override fun sign(message: ByteArray, encodedPrivateKey: ByteArray): ByteArray {
        val keyFactory = KeyFactory.getInstance(
            "EC",
            BouncyCastleProviderSingleton.getInstance()
        )
        val privateKey = keyFactory.generatePrivate(
            PKCS8EncodedKeySpec(encodedPrivateKey)
        )

        val signature = Signature.getInstance(
            SIGNATURE_ALGORITHM, BouncyCastleProviderSingleton.getInstance()
        )
        signature.initSign(privateKey)
        signature.update(message)
        // The result is the DER-encoded r and s pair, so its length can vary by a few bytes from
        // one call to the next.
        return signature.sign()
    }
}
