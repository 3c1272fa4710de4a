package io.alnelio.android.core.profilepin

/**
 * A sealed class representing the result of a Profile PIN operation.
 *
 * Possible values:
 * - [Complete]: Indicates the operation completed successfully.
 * - [Error]: Indicates an error occurred during the operation.
 * - [ProfileDeletedOnTooManyFailedAttempts]: Indicates that a profile was deleted due to
 *     too many failed verification attempts involving the Profile PIN.
 */
sealed class ProfilePinResult {
    /**
     * Indicates that the Profile PIN operation completed successfully.
     */
    object Complete : ProfilePinResult()

    /**
     * Indicates that the Profile PIN operation completed with an error.
     *
     * @property message The error message.
     */
    data class Error(val message: String) : ProfilePinResult()

    /**
     * Indicates that the Profile PIN operation completed with a Profile
     * deletion due to too many failed attempts involving the Profile PIN.
     */
    object ProfileDeletedOnTooManyFailedAttempts : ProfilePinResult()
}
