/*
 * Holds the organization details, signed dataset entries and seed parsed from a verify response;
 * each dataset keeps its attribute schema as raw JSON.
 */
package io.alnelio.android.core.addprofile.adapter.model

import org.json.JSONArray

data class VerifyProfileResponsePayload(
    val organizationName: String,
    val organizationPublicKey: String,
    val datasets: List<DatasetPayload>,
    val kviqSeed: String,
) {
    data class DatasetPayload(
        val name: String,
        val type: String,
        val publicId: String,
        val schema: JSONArray,
        val signature: String,
    )
}
