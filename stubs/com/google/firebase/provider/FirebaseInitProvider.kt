// Stand-in for Firebase: starts it with the app, as the library's own provider does.
package com.google.firebase.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import com.google.firebase.FirebaseApp

class FirebaseInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        FirebaseApp.initializeApp(context!!)
        return false
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
