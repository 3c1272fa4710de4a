/*
 * Turns a JSON response into a RolesPayload by reading the string array at data.roles and keeping
 * the element order.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter.model.parser

import io.alnelio.android.core.common.util.JsonParser
import io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter.model.RolesPayload
import org.json.JSONException
import org.json.JSONObject

class RolesResponseFromAuthIDParser :
    JsonParser<RolesPayload> {
    private companion object {
        private const val KEY_USER_ROLE = "roles"
    }

    /**
     * For {"data":{"roles":["a","b"]}} this returns RolesPayload(["a","b"]), and an empty array
     * gives an empty list. A missing data object or roles array throws JSONException, which is
     * printed and turned into a null result.
     */
    override fun parse(jsonObject: JSONObject): RolesPayload? {
        return try {
            val roles = jsonObject.getJSONObject("data").getJSONArray(
                KEY_USER_ROLE
            )
            val rolesArray = mutableListOf<String>()
            for (i  in 0 until roles.length()){
                val role = roles.getString(i)!!
                rolesArray.add(role)
            }
            RolesPayload(rolesArray)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
}
