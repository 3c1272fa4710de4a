/*
 * Keeps each profile's failed PIN attempt count in a Preferences DataStore as one int entry per
 * profile. The key is the profile id written as a decimal string.
 */
package io.alnelio.android.core.common.domain.adapter

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey

import io.alnelio.android.core.common.domain.FailedPinAttemptsDatabase

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class FailedPinAttemptsDatastore(private val preferencesDataStore: DataStore<Preferences>) : FailedPinAttemptsDatabase {
    /**
     * Reads a single snapshot through first(), and a profile with no entry counts as 0.
     */
    override suspend fun getFailedAttemptCount(profileId: Long) = preferencesDataStore.data.map { it[getPreferencesKey(profileId)] ?: 0 }.first()
    /**
     * The let {} call drops the Preferences that edit returns, so the method returns Unit.
     */
    override suspend fun setFailedAttemptCount(profileId: Long, failedAttemptCount: Int) =
        preferencesDataStore.edit { it[getPreferencesKey(profileId)] = failedAttemptCount }.let {}

    override suspend fun deleteProfileEntry(profileId: Long) = preferencesDataStore.edit { it.remove(getPreferencesKey(profileId)) }.let {}
    /**
     * For example, profile 42 is stored under the key "42".
     */
    private fun getPreferencesKey(profileId: Long) = intPreferencesKey(profileId.toString())
}
