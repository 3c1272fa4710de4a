// Stand-in for Firebase Cloud Messaging: the registration token is minted on the device, once per
// install, and delivered through a Task as the real library does.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    /**
     * Always an already-completed success, unlike Firebase, which fetches the token from its
     * servers and can fail.
     */
    val token: Task<String>
        get() {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            val token = preferences.getString(KEY_TOKEN, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
            return Tasks.forResult(token)
        }

    companion object {
        private const val PREFERENCES = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "token"

        fun getInstance(): FirebaseMessaging =
            FirebaseMessaging(checkNotNull(FirebaseApp.instance) { "FirebaseApp is not initialized" }.applicationContext)
    }
}
