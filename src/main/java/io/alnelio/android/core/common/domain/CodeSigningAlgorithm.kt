/*
 * Signs a text message using a secret key ring passed as raw bytes plus its passphrase, returning
 * text, and may throw IOException or PGPException.
 */
package io.alnelio.android.core.common.domain

import java.io.IOException

import org.bouncycastle.openpgp.PGPException

interface CodeSigningAlgorithm {
    @Throws(IOException::class, PGPException::class)
    fun sign(
        message: String,
        secretKeyRing: ByteArray,
        passphrase: String,
    ): String
}
