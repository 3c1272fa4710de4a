// Stand-in for Firebase (no Google Play services or Google servers here): only what the app calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {

    companion object {
        @Volatile
        internal var instance: FirebaseApp? = null

        /**
         * Never returns null, unlike Firebase, which returns null without default options.
         */
        fun initializeApp(context: Context): FirebaseApp? =
            instance ?: FirebaseApp(context.applicationContext).also { instance = it }
    }
}
