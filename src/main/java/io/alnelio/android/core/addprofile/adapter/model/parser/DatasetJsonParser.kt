/*
 * Turns the datasets array inside a response's data object into a list of dataset payloads,
 * reading five fields from each entry in array order. It is all-or-nothing: any missing or
 * mistyped field yields null instead of a partial list.
 */
package io.alnelio.android.core.addprofile.adapter.model.parser

import io.alnelio.android.core.addprofile.adapter.model.VerifyProfileResponsePayload
import io.alnelio.android.core.common.util.JsonParser
import org.json.JSONException
import org.json.JSONObject

class DatasetJsonParser: JsonParser<List<VerifyProfileResponsePayload.DatasetPayload>> {
    /**
     * Expects the already unwrapped data object, not the full response, which is how
     * VerifyProfileResponseJsonParser passes it.
     */
    override fun parse(dataJsonObject: JSONObject): List<VerifyProfileResponsePayload.DatasetPayload>? {
        try {
            val datasetsJsonList = dataJsonObject.getJSONArray(KEY_DATASETS)
            val datasetList =
                ArrayList<VerifyProfileResponsePayload.DatasetPayload>(datasetsJsonList.length())
            for (i in 0 until datasetsJsonList.length()) {
                val datasetJsonObject = datasetsJsonList.getJSONObject(i)
                val name = datasetJsonObject.getString(KEY_NAME)
                val type = datasetJsonObject.getString(KEY_TYPE)
                val publicId = datasetJsonObject.getString(KEY_PUBLIC_ID)
                // The schema is read from the attributes key and kept as an unparsed JSONArray.
                val schema = datasetJsonObject.getJSONArray(KEY_SCHEMA)
                val signature = datasetJsonObject.getString(KEY_SIGNATURE)
                datasetList.add(
                    VerifyProfileResponsePayload.DatasetPayload(
                        name,
                        type,
                        publicId,
                        schema,
                        signature
                    )
                )
            }
            return datasetList
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Reached only after a JSONException; an empty datasets array instead returns an empty
        // list, not null.
        return null
    }

    companion object {
        private const val KEY_DATASETS = "datasets"
        private const val KEY_NAME = "name"
        private const val KEY_TYPE = "type"
        private const val KEY_PUBLIC_ID = "public_id"
        private const val KEY_SCHEMA = "attributes"
        private const val KEY_SIGNATURE = "signature"
    }
}
