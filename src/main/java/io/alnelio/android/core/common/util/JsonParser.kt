/*
 * Builds a T from a JSONObject; parse may return null or throw JSONException.
 */
package io.alnelio.android.core.common.util

import org.json.JSONException
import org.json.JSONObject

interface JsonParser<T> {

    @Throws(JSONException::class)
    fun parse(jsonObject: JSONObject) : T?

    companion object{
        const val KEY_DATA = "data"
    }
}
