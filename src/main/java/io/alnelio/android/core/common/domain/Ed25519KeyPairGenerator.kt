/*
 * Declares how to make an OpenPGP key pair from a corporate email and passphrase. The pair comes
 * back as a bundle of the secret key, public key, key id and both key rings, with a
 * success-or-error wrapper.
 */
package io.alnelio.android.core.common.domain

import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKey
import org.bouncycastle.openpgp.PGPSecretKeyRing

interface Ed25519KeyPairGenerator {

    fun generate (userCorpEmail: String, passphrase: String): Ed25519KeyPair

    data class Ed25519KeyPair(
        val privateKey: PGPSecretKey,
        val publicKey: PGPPublicKey,
        val keyId: Long,
        val publickeyRing: PGPPublicKeyRing,
        val secretKeyRing: PGPSecretKeyRing,
    )

    /**
     * Callers can use an exhaustive when on this, getting either the full key pair or an error
     * message.
     */
    sealed class Ed25519KeyPairGenerationResult {
        data class Success(val keyPair: Ed25519KeyPair) : Ed25519KeyPairGenerationResult()
        data class Error(val message: String) : Ed25519KeyPairGenerationResult()
    }
}
