/*
 * Turns a roles JSON response into a DownloadRolesResponsePayload by reading data.roles and
 * filling three lists in step, one entry per role. Index i in each list refers to the same role. A
 * missing key or wrong type raises JSONException, which is caught so the whole parse returns null
 * rather than a partial payload.
 */
package io.alnelio.android.core.viewprofile.adapter.model.parser

import io.alnelio.android.core.common.util.JsonParser
import io.alnelio.android.core.viewprofile.adapter.model.DownloadRolesResponsePayload
import org.json.JSONException
import org.json.JSONObject

class DownloadRolesResponseJsonParser : JsonParser<DownloadRolesResponsePayload> {

    override fun parse(jsonObject: JSONObject): DownloadRolesResponsePayload? {
        return try {
            // Both data and roles must be present; getJSONObject and getJSONArray throw
            // JSONException otherwise.
            val jsonArray = jsonObject.getJSONObject("data").getJSONArray(KEY_USER_ROLE)
            val userRolesArray = arrayListOf<JSONObject>()
            val roleName = arrayListOf<String>()
            val roleId = arrayListOf<String>()
            val rolePrivateKey = arrayListOf<String>()
            for (i in 0 until jsonArray.length()) {
                userRolesArray.add(i, jsonArray.getJSONObject(i))
                // role_name and role_public_id are required, so a role missing either aborts the
                // whole parse.
                roleName.add(i, jsonArray.getJSONObject(i).getString(KEY_USER_ROLE_NAME))
                roleId.add(i, userRolesArray[i].getString(KEY_USER_ROLE_PUBLIC_ID))
                // A role without a private key gets an empty entry
                if(userRolesArray[i].has(KEY_USER_ROLE_PRIVATE_KEY)){
                    rolePrivateKey.add(i,userRolesArray[i].getString(KEY_USER_ROLE_PRIVATE_KEY))
                }
                else {
                    rolePrivateKey.add(i,"")
                }

            }
            DownloadRolesResponsePayload(roleName,roleId,rolePrivateKey)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
    private companion object {
        private const val KEY_USER_ROLE = "roles"
        private const val KEY_USER_ROLE_NAME = "role_name"
        private const val KEY_USER_ROLE_PUBLIC_ID = "role_public_id"
        private const val KEY_USER_ROLE_PRIVATE_KEY = "role_private_key"
    }
}
