/*
 * Stores a count of failed PIN attempts for each profile id, which can be read, overwritten or
 * removed.
 */
package io.alnelio.android.core.common.domain

interface FailedPinAttemptsDatabase {

    suspend fun getFailedAttemptCount(profileId: Long): Int

    suspend fun setFailedAttemptCount(profileId: Long, failedAttemptCount: Int)

    suspend fun deleteProfileEntry(profileId: Long)
}
