package io.alnelio.android.core.addprofile.adapter.model.parser

import io.alnelio.android.core.addprofile.adapter.model.RegisterProfileResponsePayload
import io.alnelio.android.core.common.util.JsonParser
import io.alnelio.android.core.common.util.JsonParser.Companion.KEY_DATA
import org.json.JSONException
import org.json.JSONObject

/**
 * Json parser class for the server response sent for the Register profile API request
 */
class RegisterProfileResponseJsonParser : JsonParser<RegisterProfileResponsePayload> {

    /**
     * Parses the provided JsonObject and provides a [RegisterProfileResponsePayload] object
     */
    override fun parse(jsonObject: JSONObject): RegisterProfileResponsePayload? {
        // Any missing field makes this return null instead of throwing, so callers must treat null
        // as an unusable registration response.
        try {
            val dataJsonObject = jsonObject.getJSONObject(KEY_DATA)
            val userId = dataJsonObject.getString(KEY_USER_ID)
            val onscreenCode = dataJsonObject.getString(KEY_ONSCREEN_CODE)
            return RegisterProfileResponsePayload(userId, onscreenCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    companion object {
        /**
         * The user id arrives under "emp_id" in the data object.
         */
        private const val KEY_USER_ID = "emp_id"
        private const val KEY_ONSCREEN_CODE = "onscreen_code"
    }
}
