/*
 * Builds a ProfileListResponsePayload from the top-level osm_list array, turning each entry into a
 * tempProfile with its six fields in a fixed order. Every Exception is caught, so one bad entry
 * makes the whole result null instead of skipping that entry.
 */
package io.alnelio.android.core.viewprofile.adapter.model.parser

import io.alnelio.android.core.common.util.JsonParser
import io.alnelio.android.core.viewprofile.adapter.model.ProfileListResponsePayload
import io.alnelio.android.core.viewprofile.ui.tempProfile
import org.json.JSONObject

class ProfileListResponseJsonParser : JsonParser<ProfileListResponsePayload> {

    override fun parse(jsonObject: JSONObject): ProfileListResponsePayload? {
        try {
            val jsonArray = jsonObject.getJSONArray("osm_list")
            val profileList = arrayListOf<tempProfile>()
            for (i in 0 until jsonArray.length()) {
                val jsonObj = jsonArray.getJSONObject(i);
                val hostname = jsonObj.getString("hostname")
                val publicId = jsonObj.getString("public_id")
                // is_temporary is read as a string, not a boolean, and passed on unchanged.
                val isTemporary = jsonObj.getString("is_temporary")
                val createdAt = jsonObj.getString("created_at")
                // isNull is true both for an explicit JSON null and for an absent key, so either
                // case gives null and getString runs only when a value exists.
                val deactivatedAt = if(jsonObj.isNull("deactivated_at")) null else jsonObj.getString("deactivated_at")
                val isActive = jsonObj.getBoolean("is_active")

                profileList.add(tempProfile(hostname,publicId,isTemporary,createdAt,deactivatedAt,isActive))
            }
            return ProfileListResponsePayload(profileList = profileList)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
