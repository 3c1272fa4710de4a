/*
 * Parses a verify-profile response's data object into organization details, a seed and datasets,
 * handing dataset parsing to the injected DatasetJsonParser. Any malformed part makes the whole
 * result null.
 */
package io.alnelio.android.core.addprofile.adapter.model.parser

import io.alnelio.android.core.addprofile.adapter.model.VerifyProfileResponsePayload
import io.alnelio.android.core.common.util.JsonParser
import io.alnelio.android.core.common.util.JsonParser.Companion.KEY_DATA
import org.json.JSONException
import org.json.JSONObject

/**
 * Json parser class for the server response sent for the Verify profile API request
 */
class VerifyProfileResponseJsonParser(
    private val datasetJsonParser: DatasetJsonParser
) : JsonParser<VerifyProfileResponsePayload> {

    /**
     * Parses the provided JsonObject and provides a [VerifyProfileResponsePayload] object
     */
    override fun parse(jsonObject: JSONObject): VerifyProfileResponsePayload? {
        try {
            val dataJsonObject = jsonObject.getJSONObject(KEY_DATA)
            val organizationName = dataJsonObject.getString(KEY_ORGANIZATION_NAME)
            val organizationPublicKey = dataJsonObject.getString(KEY_ORGANIZATION_PUBLIC_KEY)
            // Passes the data object itself, so datasets is null when any entry fails; the seed is
            // still read before that null is checked.
            val datasets = datasetJsonParser.parse(dataJsonObject)
            val kviqSeed = dataJsonObject.getString(KEY_KVIQ_SEED)
            // checkNotNull throws IllegalStateException here, which the general catch below turns
            // into a null result.
            checkNotNull(datasets) { "List has malformed json element of registered datasets" }

            return VerifyProfileResponsePayload(
                organizationName = organizationName,
                organizationPublicKey = organizationPublicKey,
                datasets = datasets,
                kviqSeed = kviqSeed
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            // Catches any other Exception as well, so none escapes parse for bad input.
            e.printStackTrace()
        }
        return null
    }

    companion object {
        private const val KEY_ORGANIZATION_NAME = "org_name"
        private const val KEY_ORGANIZATION_PUBLIC_KEY = "org_publickey"
        private const val KEY_KVIQ_SEED = "uk_id"
    }
}
