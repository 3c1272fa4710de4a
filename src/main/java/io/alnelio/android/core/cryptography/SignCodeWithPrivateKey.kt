/*
 * Produces an ASCII-armored OpenPGP signature over a UTF-8 message. It parses a binary secret key
 * ring and unlocks the ring's primary secret key with the passphrase. When the key has a user ID,
 * the first one is attached as a hashed signer subpacket. The message is signed as canonical text
 * with SHA-256, and the armored output is returned as a string. All work happens in one try block,
 * so any failure surfaces as a plain Exception.
 */
package io.alnelio.android.core.cryptography

import io.alnelio.android.core.common.domain.CodeSigningAlgorithm
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.Security
import kotlin.text.Charsets
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder

/**
 * Implementation class for OpenPGP signing
 *
 */
internal class SignCodeWithPrivateKey : CodeSigningAlgorithm {

    @Throws(IOException::class, PGPException::class)
    override fun sign(
        message: String,
        secretKeyRing: ByteArray,
        passPhrase: String
    ): String {
        // Bouncy Castle security provider initialization
        val provider = BouncyCastleProviderSingleton.getInstance()
        // addProvider returns -1 without adding anything when the provider is already installed,
        // so repeated calls don't register duplicates.
        Security.addProvider(provider)

        // Get the private/secret key from ByteArray
        val pgpSecretKeyRing = getSecretKeyRingFromBytes(
            secretKeyRing = secretKeyRing
        )

        val byteOut = ByteArrayOutputStream()
        val signedOut = ArmoredOutputStream(byteOut)

        // This empty value is never returned, because the catch block always rethrows; the return
        // is reached only after a successful signature.
        var signatureArmoredString = ""
        try {
            val keyDecryptor = JcePBESecretKeyDecryptorBuilder()
                .setProvider(provider)
                .build(passPhrase.toCharArray())

            // secretKey gives the ring's primary key, so subkeys are never used for signing.
            val pgpSecKey = pgpSecretKeyRing.secretKey

            // A wrong passphrase makes this throw PGPException, which the catch block turns into a
            // plain Exception.
            val pgpPrivKey = pgpSecKey.extractPrivateKey(keyDecryptor)

            val pgpSignatureGenerator = PGPSignatureGenerator(
                JcaPGPContentSignerBuilder(
                    pgpSecKey.publicKey.algorithm,
                    HashAlgorithmTags.SHA256
                ).setProvider(provider)
            )

            // Use the first user id as the signer user id
            val pgpSignatureSubpacketGenerator = PGPSignatureSubpacketGenerator()
            // Only the first user ID is used, because the loop breaks after one pass. If the key
            // has no user IDs, no hashed subpackets are set.
            val it: Iterator<Any> = pgpSecKey.publicKey.userIDs
            while (it.hasNext()) {
                val userId = it.next().toString()
                pgpSignatureSubpacketGenerator.setSignerUserID(false, userId)
                pgpSignatureGenerator.setHashedSubpackets(pgpSignatureSubpacketGenerator.generate())
                break
            }

            // Initiate the signature generator
            pgpSignatureGenerator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpPrivKey)

            val data: ByteArray = message.toByteArray(Charsets.UTF_8)
            pgpSignatureGenerator.update(data, 0, data.size)

            pgpSignatureGenerator.generate().encode(signedOut)

            // Closing the armored stream writes the checksum and the END line, so it has to happen
            // before byteOut is read.
            signedOut.close()

            signatureArmoredString = byteOut.toString("utf8")
            // Put the signature header on its own line when it directly follows text
            signatureArmoredString = signatureArmoredString.replace(
                "([a-z0-9])-----BEGIN PGP SIGNATURE-----".toRegex(),
                "$1\n-----BEGIN PGP SIGNATURE-----"
            )
        } catch (e: Exception) {
            // Only the localized message is kept, so the original exception type and cause do not
            // reach the caller.
            throw Exception(e.localizedMessage)
        } finally {
            try {
                byteOut.close()
            } catch (ignored: IOException) {
            }
        }
        return signatureArmoredString
    }

    /**
     * Expects the binary key ring encoding; ASCII-armored input is not unwrapped here, so the
     * caller must supply raw packet bytes.
     */
    @Throws(IOException::class, PGPException::class)
    fun getSecretKeyRingFromBytes(secretKeyRing: ByteArray): PGPSecretKeyRing {
        val fingerPrintCalculator: KeyFingerPrintCalculator = BcKeyFingerprintCalculator()
        return PGPSecretKeyRing(secretKeyRing, fingerPrintCalculator)
    }
}
