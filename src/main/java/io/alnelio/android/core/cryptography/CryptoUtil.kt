/*
 * Top-level helpers for SHA-256 hashing, hex and Base64 encoding through BouncyCastle encoders,
 * rebuilding a secp256k1 private key from a raw scalar, and random bytes from SecureRandom.
 */
package io.alnelio.android.core.cryptography

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import kotlin.text.Charsets
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.interfaces.ECPrivateKey
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex

/**
 * Hashes the UTF-8 bytes of the string, so non-ASCII characters affect the digest byte by byte.
 */
fun sha256(inputString: String): ByteArray {
    val inputStringBytes = inputString.toByteArray(Charsets.UTF_8)
    return sha256(inputStringBytes)
}

fun sha256(input: ByteArray): ByteArray {
    val md = MessageDigest.getInstance("SHA-256")
    return md.digest(input)
}

/**
 * Always returns 64 lowercase hex characters, two for each of the 32 digest bytes.
 */
fun sha256HexString(inputString: String): String {
    return encodeToHexString(sha256(inputString))
}

fun encodeToHexString(data: ByteArray): String {
    return Hex.encode(data).toString(Charsets.UTF_8)
}

fun ByteArray.encodeToBase64String(): String {
    return Base64.toBase64String(this)
}

fun String.decodeBase64String(): ByteArray {
    return Base64.decode(this)
}

/**
 * The bytes are read as an unsigned big-endian number (signum 1), so a leading byte of 0x80 or
 * more stays positive; for example, FF gives 255, not -1. The return type is BouncyCastle's
 * ECPrivateKey interface, not java.security's.
 */
@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
fun getECPrivateKeyFromRawBytes(privateKeyBytes: ByteArray): ECPrivateKey {
    // Generate EC private key
    val bigIntegerPrivateKey = BigInteger(1, privateKeyBytes)
    val ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1")
    val privateKeySpec = ECPrivateKeySpec(bigIntegerPrivateKey, ecSpec)

    val keyFactory = KeyFactory.getInstance("EC", BouncyCastleProviderSingleton.getInstance())

    return keyFactory.generatePrivate(privateKeySpec) as ECPrivateKey
}

/**
 * A length of zero returns an empty array, and a negative length throws
 * NegativeArraySizeException.
 */
fun generateRandomBytes(length: Int): ByteArray {
    val bytes = ByteArray(length)
    SecureRandom().nextBytes(bytes)
    return bytes
}
