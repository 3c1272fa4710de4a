/*
 * Declares per-profile failed-attempt tracking: incrementing reports success, an error message, or
 * that the attempt limit is reached, and a separate call resets attempts.
 */
package io.alnelio.android.core.common.domain

interface BruteForceProtection {

    sealed class IncrementFailedAttemptResult {
        object Success: IncrementFailedAttemptResult()
        data class Error(val message: String): IncrementFailedAttemptResult()
        object FailedAttemptLimitReached: IncrementFailedAttemptResult()
    }

    suspend fun incrementFailedAttempt(profileId: Long): IncrementFailedAttemptResult

    suspend fun resetFailedAttempts(profileId: Long)
}
