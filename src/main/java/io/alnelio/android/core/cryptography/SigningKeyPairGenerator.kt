/*
 * Builds an OpenPGP key ring from a user ID and a passphrase, and returns the primary key, the key
 * ID and both rings through the Ed25519KeyPairGenerator contract. The keys are RSA: a primary key
 * for signing and certifying, plus an encryption subkey bound to it. generate converts the
 * passphrase, gets a PGPKeyRingGenerator from generateKeyRingGenerator, then reads every returned
 * value from rings produced by that one generator. Both secret keys are locked with AES-256 under
 * the passphrase.
 */
package io.alnelio.android.core.cryptography

import io.alnelio.android.core.common.domain.Ed25519KeyPairGenerator
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date

/**
 * Implements the key pair contract with RSA keys; nothing in this class produces Ed25519 keys.
 */
internal class SigningKeyPairGenerator : Ed25519KeyPairGenerator {
    /**
     * All five returned values come from the same generator, whose key pairs are fixed once it is
     * built, so every ring read here carries the same primary key and key ID.
     */
    override fun generate(
        userCorpEmail: String,
        passphrase: String
    ): Ed25519KeyPairGenerator.Ed25519KeyPair {
        // The secret key encryptor builder takes the passphrase as a CharArray.
        val passphraseCharArray = passphrase.toCharArray()

        // Uses the overload with the default S2K count; the email becomes the user ID certified on
        // the primary key.
        val keyRingGenerator = generateKeyRingGenerator(
            id = userCorpEmail,
            pass = passphraseCharArray,
        )
        val publicKeys = keyRingGenerator.generatePublicKeyRing()
        val secretKeys = keyRingGenerator.generateSecretKeyRing()
        val privateKey = keyRingGenerator.generateSecretKeyRing().secretKey
        val publicKey = keyRingGenerator.generatePublicKeyRing().publicKey
        // The value returned as keyId is the primary key's 64-bit key ID.
        val keyId = keyRingGenerator.generatePublicKeyRing().publicKey.keyID

        return Ed25519KeyPairGenerator.Ed25519KeyPair(
            publicKey = publicKey,
            privateKey =privateKey,
            keyId = keyId,
            publickeyRing = publicKeys,
            secretKeyRing = secretKeys,
        )
    }

    /**
     * Creates two independent RSA key pairs, sets the self-signature and subkey signature
     * subpackets, and returns a generator that has the encryption subkey already added.
     */
    @Throws(Exception::class)
    fun generateKeyRingGenerator(
        id: String,
        pass: CharArray,
        s2kcount: Int
    ): PGPKeyRingGenerator {
        // Public exponent 0x10001, 2048-bit modulus and certainty 12 for the prime tests; both key
        // pairs below come from this one generator.
        val generator = RSAKeyPairGenerator().apply {
            init(
                RSAKeyGenerationParameters(
                    BigInteger.valueOf(0x10001),
                    SecureRandom(),
                    2048,
                    12,
                )
            )
        }

        // The primary key is tagged RSA_SIGN and stamped with the current time as its creation
        // time.
        val keyPair = BcPGPKeyPair(
            PGPPublicKey.RSA_SIGN,
            generator.generateKeyPair(),
            Date()
        )

        // A second, separate key pair becomes the encryption subkey, so signing and encryption
        // never share a key.
        val encKeyPair = BcPGPKeyPair(PGPPublicKey.RSA_ENCRYPT, generator.generateKeyPair(), Date())

        val signatureSubpacketGenerator = PGPSignatureSubpacketGenerator()
        signatureSubpacketGenerator.setKeyFlags(false, KeyFlags.SIGN_DATA or KeyFlags.CERTIFY_OTHER)
        // Listed in order of preference, with AES-256 first.
        signatureSubpacketGenerator.setPreferredSymmetricAlgorithms(
            false,
            intArrayOf(
                SymmetricKeyAlgorithmTags.AES_256,
                SymmetricKeyAlgorithmTags.AES_192,
                SymmetricKeyAlgorithmTags.AES_128
            )
        )
        signatureSubpacketGenerator.setPreferredHashAlgorithms(
            false,
            intArrayOf(
                HashAlgorithmTags.SHA256,
                HashAlgorithmTags.SHA1,
                HashAlgorithmTags.SHA384,
                HashAlgorithmTags.SHA512,
                HashAlgorithmTags.SHA224
            )
        )
        signatureSubpacketGenerator.setFeature(false, 0x01.toByte())

        val subkeySignatureSubpacketGenerator = PGPSignatureSubpacketGenerator()
        subkeySignatureSubpacketGenerator.setKeyFlags(
            false,
            KeyFlags.ENCRYPT_COMMS or KeyFlags.ENCRYPT_STORAGE
        )

        // SHA-1 is given to the key ring generator as its checksum calculator; SHA-256 feeds the
        // passphrase-based key encryptor.
        val sha1Calculator = BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1)
        val sha256Calculator = BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256)

        // SECRET KEY ENCRYPTED WITH AES-256 USING THE PASSPHRASE
        val secretKeyEncryptor = BcPBESecretKeyEncryptorBuilder(
            SymmetricKeyAlgorithmTags.AES_256,
            sha256Calculator,
            s2kcount
        ).build(pass)

        // Makes a positive certification that binds id to the primary key, uses the hashed
        // subpackets above and no unhashed ones, and signs with SHA-256 using the primary key's
        // own algorithm.
        val keyRingGen = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION,
            keyPair,
            id,
            sha1Calculator,
            signatureSubpacketGenerator.generate(),
            null,
            BcPGPContentSignerBuilder(keyPair.publicKey.algorithm, HashAlgorithmTags.SHA256),
            secretKeyEncryptor
        )

        // Signs the subkey binding with the encryption key flags; null means it has no unhashed
        // subpackets.
        keyRingGen.addSubKey(encKeyPair, subkeySignatureSubpacketGenerator.generate(), null)

        return keyRingGen
    }

    /**
     * Overload that passes 0xc0 as the S2K count.
     */
    @Throws(Exception::class)
    fun generateKeyRingGenerator(
        id: String,
        pass: CharArray
    ): PGPKeyRingGenerator {
        return generateKeyRingGenerator(id, pass, 0xc0)
    }
}
