/*
 * Implements OSMDownloader by building GET requests that carry their parameters as headers,
 * sending them through the injected AlneLioHttpClient, and turning each outcome into a result type
 * instead of throwing. download asks for an SMS code and a mail code for one user, and
 * disableAutoOSM sends organization, employee and token identity to switch the auto-OSM token off.
 * Both paths turn a non-success response or a NetworkException into an Error result. Building a
 * codes request also records its user ID in the empId field, so that field reflects the most
 * recent download call.
 */
package io.alnelio.android.core.addprofile

import io.alnelio.android.core.addprofile.adapter.model.DownloadOSMCodePayLoad
import io.alnelio.android.core.addprofile.adapter.model.parser.DownloadOSMResponseJsonParser
import io.alnelio.android.core.addprofile.domain.OSMDownloader
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.network.resolveBody

class DefaultOSMDownloader(private val alneLioHttpClient: AlneLioHttpClient) : OSMDownloader {

    /**
     * Overwritten on every createHTTPRequest call and empty until the first download.
     */
    private var empId: String = ""

    /**
     * Returns Success with both codes only when the status is successful and the body parses, and
     * gives Error("Failed") with no further detail for a bad status or a NetworkException.
     */
    override suspend fun download(osmDownloadRequest: OSMDownloader.OSMDownloadRequest): OSMDownloader.OSMDownloadResult {
        val request = createHTTPRequest(osmDownloadRequest)
        return try {
            val response = alneLioHttpClient.send(request)
            if (!response.isSuccessful()) {
                return OSMDownloader.OSMDownloadResult.Error("Failed")
            }
            // Exceptions other than NetworkException thrown while parsing are not caught here and
            // reach the caller.
            val codes: DownloadOSMCodePayLoad = response.resolveBody(DownloadOSMResponseJsonParser())
            OSMDownloader.OSMDownloadResult.Success(codes.smsCode, codes.mailCode)
        } catch (e: NetworkException) {
            OSMDownloader.OSMDownloadResult.Error("Failed")
        }
    }

    /**
     * Parameters travel only in headers, with no body or query string, and the user ID forms the
     * path segment between auto_osm/ and /codes.
     */
    private fun createHTTPRequest(osmDownloadRequest: OSMDownloader.OSMDownloadRequest): HttpRequest {
        empId = osmDownloadRequest.userID
        // Request-specific headers take precedence over the default ones
        val headers = HttpRequest.DEFAULT_HEADERS + mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            AUTO_OSM_PARAM_KEY_ONSCREEN_CODE to osmDownloadRequest.onScreenCode,
            AUTO_OSM_PARAM_KEY_AUTO_OSM_TOKEN to osmDownloadRequest.autoOSMProfileToken,
            AUTO_OSM_PARAM_KEY_DEVICE_TYPE to DEVICE_TYPE
        )
        return HttpRequest("https://live.vendor.example/api/v1/organizations/employees/auto_osm/" + empId + "/codes", HttpMethod.GET, headers)
    }

    /**
     * For a bad status the error text is the server's message, falling back to "Bad Response"; for
     * a NetworkException it is the localized message, falling back to a fixed string.
     */
    override suspend fun disableAutoOSM(userID: String, organizationId: String, pidToken: String): OSMDownloader.DisableAutoOSMResult {
        val request = createDisableAutoOSMHttpRequest(userID, organizationId, pidToken)
        return try {
            val response = alneLioHttpClient.send(request)
            if (!response.isSuccessful()) {
                val errorMessage = response.getErrorMessage() ?: "Bad Response"
                return OSMDownloader.DisableAutoOSMResult.Error(errorMessage)
            }
            // Success here carries two empty strings, since this call yields no codes.
            OSMDownloader.DisableAutoOSMResult.Success("", "")
        } catch (e: NetworkException) {
            val localizedMessage = e.localizedMessage ?: "Failed to Disable autoOSM Token"
            OSMDownloader.DisableAutoOSMResult.Error(localizedMessage)
        }
    }

    private fun createDisableAutoOSMHttpRequest(userID: String, organizationId: String, pidToken: String): HttpRequest {
        // This request uses the same merge order as the codes request, so these entries replace
        // any default header with the same name, and identity goes in headers rather than the
        // path.
        val headers = HttpRequest.DEFAULT_HEADERS + mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            "Organization-Id" to organizationId,
            "Emp-Id" to userID,
            "Pidtoken" to pidToken,
            AUTO_OSM_PARAM_KEY_DEVICE_TYPE to DEVICE_TYPE
        )
        return HttpRequest("https://live.vendor.example/api/v1/organizations/employees/auto_osm/token/disable", HttpMethod.GET, headers)
    }

    /**
     * Header names and the device-type value used by both request builders.
     */
    companion object {
        private const val AUTO_OSM_CODES_ENDPOINT = "/codes"
        private const val AUTO_OSM_DISBALE_ENDPOINT = "organizations/employees/auto_osm/token/disable"
        private const val AUTO_OSM_PARAM_KEY_AUTO_OSM_TOKEN = "auto-osm-profile-token"
        private const val AUTO_OSM_PARAM_KEY_DEVICE_TYPE = "device-type"
        private const val AUTO_OSM_PARAM_KEY_ONSCREEN_CODE = "onscreen-code"
        private const val AUTO_OSM_URL = "organizations/employees/auto_osm/"
        private const val DEVICE_TYPE = "VR5"
    }
}
