/*
 * Pulls the mail and SMS codes out of a download response's data object, returning null if data or
 * either code is missing or not a string.
 */
package io.alnelio.android.core.addprofile.adapter.model.parser

import io.alnelio.android.core.addprofile.adapter.model.DownloadOSMCodePayLoad
import io.alnelio.android.core.common.util.JsonParser
import io.alnelio.android.core.common.util.JsonParser.Companion.KEY_DATA
import org.json.JSONException
import org.json.JSONObject

class DownloadOSMResponseJsonParser : JsonParser<DownloadOSMCodePayLoad> {
    override fun parse(jsonObject: JSONObject): DownloadOSMCodePayLoad? {
        try {
            val dataJsonObject = jsonObject.getJSONObject(KEY_DATA)
            return DownloadOSMCodePayLoad(
                mailCode = dataJsonObject.getString(KEY_MAIL_CODE),
                smsCode = dataJsonObject.getString(KEY_SMS_CODE)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Null means the response was malformed; the exception is only printed, so callers must
        // check for null.
        return null
    }

    companion object {
        private const val KEY_MAIL_CODE = "mail_code"
        private const val KEY_SMS_CODE = "sms_code"
    }
}
