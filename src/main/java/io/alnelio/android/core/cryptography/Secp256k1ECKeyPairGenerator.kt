/*
 * Builds a secp256k1 key pair from a raw private scalar. The bytes are read as an unsigned
 * big-endian integer d, which becomes the private key, and the public point is computed as d times
 * the curve generator. Both keys come from the same BouncyCastle KeyFactory. The result is
 * deterministic: the same input bytes always give the same pair.
 */
package io.alnelio.android.core.cryptography

import io.alnelio.android.core.common.domain.ECKeyPairGenerator
import io.alnelio.android.core.common.domain.ECKeyPairGenerator.ECKeyPair
import java.math.BigInteger
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import org.bouncycastle.jce.spec.ECPublicKeySpec

internal class Secp256k1ECKeyPairGenerator: ECKeyPairGenerator {

    companion object {
        private const val CURVE = "secp256k1"
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    override fun generate(privateBytes: ByteArray): ECKeyPair {
        // Generate EC private key
        val bigIntegerPrivateKey = BigInteger(1, privateBytes)
        val ecSpec = ECNamedCurveTable.getParameterSpec(CURVE)

        val keyFactory = KeyFactory.getInstance("EC", BouncyCastleProviderSingleton.getInstance())

        val privateKeySpec = ECPrivateKeySpec(bigIntegerPrivateKey, ecSpec)
        val ecPrivateKey = keyFactory.generatePrivate(privateKeySpec) as ECPrivateKey

        // The public key is derived here rather than read from input. For example, d = 1 gives the
        // generator point G itself, and d = 2 gives G added to itself.
        val ecPoint = ecSpec.g.multiply(bigIntegerPrivateKey)
        val pubKeySpec = ECPublicKeySpec(ecPoint, ecSpec)

        val ecPublicKey = keyFactory.generatePublic(pubKeySpec) as ECPublicKey
        return ECKeyPair(ecPrivateKey, ecPublicKey)
    }
}
