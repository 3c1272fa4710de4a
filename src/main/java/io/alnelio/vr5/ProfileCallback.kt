/*
 * Reports a PIN check's result, an error message, or a decryption failure meaning a wrong PIN.
 */
package io.alnelio.vr5

import io.alnelio.android.core.common.domain.ProfileDataEncryption

interface ProfileCallback {
    fun onResult(isPinCorrect: Boolean)
    fun onError(message: String)
    fun onPinIncorrect(exception: ProfileDataEncryption.DecryptionException)
}
