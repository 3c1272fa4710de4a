/*
 * Persists a single first-launch flag in a private SharedPreferences file named by the app_name
 * string resource; isFirstTime reads true until setFirstTime stores a value.
 */
package io.alnelio.vr5

import android.content.Context
import android.content.SharedPreferences

class SharedPreferenceManager(
    context: Context) {
    private val preference: SharedPreferences
    private val editor: SharedPreferences.Editor

    private val keyIsFirstTime = "isFirstTime"

    init {
        preference = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
        editor = preference.edit()
    }

    fun isFirstTime(): Boolean {
        return preference.getBoolean(keyIsFirstTime, true)
    }

    fun setFirstTime(value: Boolean) {
        editor.putBoolean(keyIsFirstTime, value)
        // commit writes synchronously and returns only after the value is stored, unlike apply.
        editor.commit()
    }
}
