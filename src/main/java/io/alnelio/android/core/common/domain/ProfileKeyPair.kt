/*
 * Derives a profile's EC key pair from its attributes. create joins the user attribute string,
 * kviqSeed and orgId into one byte array, hashes it with sha256, and hands the digest to an
 * ECKeyPairGenerator, keeping only the encoded private and public key bytes. The private
 * constructor forces every instance through create. KeyPairParams carries the inputs and compares
 * its array by content.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.cryptography.sha256
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException

class ProfileKeyPair
private constructor(
    val privateKey: ByteArray,
    val publicKey: ByteArray
) {
    companion object {
        @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
        fun create(
            keyPairParams: KeyPairParams,
            ecKeyPairGenerator: ECKeyPairGenerator
        ): ProfileKeyPair {
            val userAttributes = keyPairParams.userAttributesString.toByteArray(Charsets.UTF_8)
            val orgId = keyPairParams.orgId.toByteArray(Charsets.UTF_8)
            // Sized to hold all three parts exactly; for example, a 5-byte attribute string, a
            // 32-byte kviqSeed and a 3-byte orgId give 40 bytes.
            val seed = ByteArray(userAttributes.size + orgId.size + keyPairParams.kviqSeed.size)
            userAttributes.copyInto(seed, 0)
            // kviqSeed sits at offset userAttributes.size, which is 5 in the example, and orgId at
            // userAttributes.size + kviqSeed.size, which is 37; changing this order changes the
            // hash and so the keys.
            keyPairParams.kviqSeed.copyInto(seed, userAttributes.size)
            orgId.copyInto(seed, userAttributes.size + keyPairParams.kviqSeed.size)

            // The generator receives the sha256 digest rather than the raw concatenation, so its
            // input has a fixed length whatever the sizes of the parts.
            val keyPair = ecKeyPairGenerator.generate(sha256(seed))
            val privateKey = keyPair.privateKey.encoded
            val publicKey = keyPair.publicKey.encoded
            return ProfileKeyPair(privateKey, publicKey)
        }
    }

    // The key seed is the concatenation of userAttributesString, kviqSeed and orgId
    data class KeyPairParams(
        val userAttributesString: String,
        val kviqSeed: ByteArray,
        val orgId: String
    ) {
        /**
         * Overridden because a generated data class equals would compare kviqSeed by reference,
         * whereas contentEquals compares its bytes.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as KeyPairParams

            if (userAttributesString != other.userAttributesString) return false
            if (!kviqSeed.contentEquals(other.kviqSeed)) return false
            if (orgId != other.orgId) return false

            return true
        }

        /**
         * Must stay consistent with equals, so the array contributes contentHashCode rather than
         * its identity hash.
         */
        override fun hashCode(): Int {
            var result = userAttributesString.hashCode()
            result = 31 * result + kviqSeed.contentHashCode()
            result = 31 * result + orgId.hashCode()
            return result
        }
    }
}
