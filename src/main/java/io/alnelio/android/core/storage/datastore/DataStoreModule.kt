/*
 * Lazily creates one process-wide preferences DataStore for failed PIN attempts and returns the
 * same instance to every later caller. A volatile field with double-checked locking keeps
 * concurrent first calls from building two stores over the same file.
 */
package io.alnelio.android.core.storage.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

class DataStoreModule {
    companion object {
        private const val FILE_NAME_FAILED_PIN_ATTEMPTS_DATASTORE =
            "failed_pin_attempts"

        @Volatile
        private var failedPinAttemptsDataStore: DataStore<Preferences>? = null

        fun failedPinAttemptsDataStore(context: Context): DataStore<Preferences> {
            return failedPinAttemptsDataStore ?: synchronized(this) {
                // The field is read again under the lock because another thread may have created
                // the store while this one waited.
                failedPinAttemptsDataStore ?: PreferenceDataStoreFactory.create(
                    produceFile = {
                        context.applicationContext.preferencesDataStoreFile(
                            FILE_NAME_FAILED_PIN_ATTEMPTS_DATASTORE
                        )
                    }
                ).also {
                    this.failedPinAttemptsDataStore = it
                }
            }
        }
    }
}
