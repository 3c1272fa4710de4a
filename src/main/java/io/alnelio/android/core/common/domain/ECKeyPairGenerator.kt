/*
 * Derives an elliptic-curve key pair from raw private-key bytes and returns it as a data class
 * pairing the JCA private and public key.
 */
package io.alnelio.android.core.common.domain

import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException

interface ECKeyPairGenerator {

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generate(privateBytes: ByteArray): ECKeyPair

    data class ECKeyPair(
        val privateKey: ECPrivateKey,
        val publicKey: ECPublicKey,
    )

}
