/*
 * Lazily creates one BouncyCastleProvider that all the cryptography classes here share. It uses
 * double-checked locking: the volatile field is read without a lock, and only a null read enters
 * synchronized to create the instance.
 */
package io.alnelio.android.core.cryptography

import org.bouncycastle.jce.provider.BouncyCastleProvider

internal class BouncyCastleProviderSingleton {

    companion object {

        @Volatile
        private var bouncyCastleProvider: BouncyCastleProvider? = null

        fun getInstance(): BouncyCastleProvider =
            bouncyCastleProvider ?: synchronized(this) {
                bouncyCastleProvider ?: BouncyCastleProvider().also {
                    bouncyCastleProvider = it
                }
            }
    }
}
