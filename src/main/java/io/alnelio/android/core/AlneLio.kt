/*
 * Reads all stored profiles on a coroutine that runs in the given work context and delivers them
 * to a callback on the main dispatcher. Rows come through an adapter over the profile DAO and are
 * mapped to PIDProfile values before delivery.
 */
package io.alnelio.android.core

import android.content.Context

import io.alnelio.android.core.common.domain.adapter.ProfileDatabaseAdapter
import io.alnelio.android.core.common.domain.dto.ProfileDescription
import io.alnelio.android.core.storage.db.AlneLioDatabase

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlneLio(private val context: Context, private val workContext: CoroutineContext = Dispatchers.Default) {

    companion object {
        private fun ProfileDescription.toPidProfile() = PIDProfile(this.profileId, this.profileName)
    }

    fun getRegisteredProfiles(callback: PIDResultCallback<in List<PIDProfile>>) {
        val appContext = context.applicationContext
        val db = AlneLioDatabase.getInstance(appContext)
        val profileDao = db.profileDao()
        val adapter = ProfileDatabaseAdapter(profileDao)
        // A new scope is made on each call and its job is not kept, so the caller cannot cancel
        // the read.
        CoroutineScope(workContext).launch {
            try {
                val profiles = adapter.getAll().map { it.toPidProfile() }
                withContext(Dispatchers.Main) {
                    callback.onSuccess(profiles)
                }
            } catch (e: Exception) {
                // Any exception ends up here, including one thrown by onSuccess. Its stack trace
                // is only printed, and the callback gets a generic message instead.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    callback.onError(Exception("Unable to read profiles"))
                }
            }
        }
    }

    /**
     * Callback to get result of calls such as [getRegisteredProfiles]
     */
    interface PIDResultCallback<T> {
        fun onSuccess(result: T)
        fun onError(e: Exception)
    }
}
