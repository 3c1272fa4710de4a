/*
 * Counts failed PIN attempts per profile through FailedPinAttemptsDatabase by reading the stored
 * count and adding one. The new count is then saved, or the entry is deleted once the limit is
 * reached. A reset writes zero instead of deleting.
 */
package io.alnelio.android.core.common.domain.adapter

import io.alnelio.android.core.common.domain.BruteForceProtection
import io.alnelio.android.core.common.domain.FailedPinAttemptsDatabase

class DefaultBruteForceProtection(
    private val failedPinAttemptsDatabase: FailedPinAttemptsDatabase,
) : BruteForceProtection {
    override suspend fun incrementFailedAttempt(profileId: Long) =
        try {
            // For example, a stored 2 becomes 3 and reaches the limit, so the entry is deleted,
            // while a stored 0 becomes 1 and is saved.
            val failedAttemptCount = failedPinAttemptsDatabase.getFailedAttemptCount(profileId) + 1

            if (failedAttemptCount >= MAX_ALLOWED_FAILED_ATTEMPTS) {
                failedPinAttemptsDatabase.deleteProfileEntry(profileId)
                BruteForceProtection.IncrementFailedAttemptResult.FailedAttemptLimitReached
            } else {
                failedPinAttemptsDatabase.setFailedAttemptCount(profileId, failedAttemptCount)
                BruteForceProtection.IncrementFailedAttemptResult.Success
            }
        } catch (e: Exception) {
            e.printStackTrace()
            BruteForceProtection.IncrementFailedAttemptResult.Error(e.localizedMessage ?: "PIN error")
        }

    override suspend fun resetFailedAttempts(profileId: Long) = try {
        failedPinAttemptsDatabase.setFailedAttemptCount(profileId, 0)
    } catch (e: Exception) {
        e.printStackTrace()
        throw RuntimeException("PIN error")
    }

    companion object {
        // Reaching this many failed attempts removes the profile's counter entry
        private const val MAX_ALLOWED_FAILED_ATTEMPTS = 3
    }
}
