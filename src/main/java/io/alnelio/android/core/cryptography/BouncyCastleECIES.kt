/*
 * Decrypts an ECIES payload into a UTF-8 string. It rebuilds the client private key from PKCS#8
 * bytes and the peer public key from a compressed point on DEFAULT_EC_CURVE. ECDH between the two
 * keys gives a shared secret, which deriveSecretKey turns into the AES key, and the AES step
 * always uses the fixed DEFAULT_ECIES_IV. Failures in the AES step become ECIESDecryptionException
 * and failures in key agreement become InvalidKeyException, while key-parsing errors pass through
 * unwrapped.
 */
package io.alnelio.android.core.cryptography

import io.alnelio.android.core.swiftlogin.domain.offlinelogin.ECIES
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.spec.ECPublicKeySpec
import kotlin.text.Charsets

/**
 * Implementation class for ECIES using BouncyCastle
 * for providing ECIES algorithm components
 *
 */
internal class BouncyCastleECIES : ECIES() {

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    override fun decrypt(
        cipherText: ByteArray,
        encodedClientPrivateKey: ByteArray,
        compressedPeerPublicKey: ByteArray
    ): String {
        val keyFactory = KeyFactory.getInstance(
            "EC",
            BouncyCastleProviderSingleton.getInstance()
        )
        val ecPrivateKey = keyFactory.generatePrivate(
            PKCS8EncodedKeySpec(encodedClientPrivateKey)
        ) as ECPrivateKey

        val ecCurveParameterSpec = ECNamedCurveTable.getParameterSpec(DEFAULT_EC_CURVE)
        // The bytes must decode to a point on DEFAULT_EC_CURVE; if they don't, this throws before
        // the try block, so the error is not wrapped in ECIESException.
        val ecPoint = ecCurveParameterSpec.curve.decodePoint(compressedPeerPublicKey)
        val ecPublicKey = keyFactory.generatePublic(
            ECPublicKeySpec(
                ecPoint,
                ecCurveParameterSpec
            )
        ) as ECPublicKey

        val derivedKey = deriveSecretKey(
            ecdhGenerateSharedSecret(ecPrivateKey, ecPublicKey)
        )

        // Every call decodes the same constant, so the sender must have encrypted with this exact
        // IV.
        val ivBytes = DEFAULT_ECIES_IV.decodeBase64String()
        try {
            val cipher = Cipher.getInstance(AES_ALGORITHM)
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(derivedKey, "AES"),
                IvParameterSpec(ivBytes)
            )
            // The plaintext bytes are read as UTF-8, and any invalid sequences become replacement
            // characters instead of raising an error.
            return cipher.doFinal(cipherText).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            throw ECIESException.ECIESDecryptionException(e)
        }
    }

        /**
         * Both keys must be on the same curve. Errors from init or doPhase become
         * ECIESException.InvalidKeyException, while a missing ECDH algorithm surfaces from
         * getInstance as NoSuchAlgorithmException.
         */
        @Throws(NoSuchAlgorithmException::class)
    private fun ecdhGenerateSharedSecret(
        clientPrivateKey: ECPrivateKey,
        peerPublicKey: ECPublicKey
    ): ByteArray {
        val keyAgreement = KeyAgreement.getInstance(
            "ECDH",
            BouncyCastleProviderSingleton.getInstance()
        )
        try {
            keyAgreement.init(clientPrivateKey)
            keyAgreement.doPhase(peerPublicKey, true)
            return keyAgreement.generateSecret()
        } catch (e: Exception) {
            throw ECIESException.InvalidKeyException(e)
        }
    }
}
