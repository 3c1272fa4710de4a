/*
 * Fetches the profiles available to a user from the backend and turns the outcome into a download
 * result. download builds a signed GET request through createHttpRequest and sends it with the
 * injected client. A successful body is parsed with ProfileListResponseJsonParser, while an
 * unsuccessful status or a NetworkException becomes an Error with a message. Nothing is kept
 * between calls.
 */
package io.alnelio.android.core.viewprofile.adapter

import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.network.resolveBody
import io.alnelio.android.core.viewprofile.adapter.model.parser.ProfileListResponseJsonParser
import io.alnelio.android.core.viewprofile.domain.ProfileListDownloader

class DefaultProfileListDownloader(
    private val alneLioHttpClient: AlneLioHttpClient
) : ProfileListDownloader {

    companion object {
        /**
         * The trailing slash matters because the user ID is appended straight after it to form the
         * final path segment.
         */
        private const val ENDPOINT_DOWNLOAD_PROFILE_LIST = "employees/list-available-osm/"
        private const val HEADER_PRIMARY_SIGNATURE = "Primary-Signature"
    }

    override suspend fun download(
        profileListDownloadRequest: ProfileListDownloader.ProfileListDownloadRequest
    ): ProfileListDownloader.ProfileListDownloadResult {
        val request = createHttpRequest(profileListDownloadRequest)

        // Only NetworkException is caught, so any other exception thrown inside this block reaches
        // the caller.
        return try {
            val response = alneLioHttpClient.send(request)
            when (response.isSuccessful()) {
                true -> {
                    val responseData = response.resolveBody(
                        jsonParser = ProfileListResponseJsonParser()
                    )
                    ProfileListDownloader.ProfileListDownloadResult.Success(
                        profileData = responseData.profileList
                    )
                }

                false -> {
                    // Falls back to a fixed message when no error message can be read from the
                    // response.
                    ProfileListDownloader.ProfileListDownloadResult.Error(
                        message = response.getErrorMessage() ?: "Bad Response"
                    )
                }
            }
        } catch (e: NetworkException) {
            ProfileListDownloader.ProfileListDownloadResult.Error(
                message = e.localizedMessage ?: "Could not get Profile List."
            )
        }
    }

    private fun createHttpRequest(
        profileListDownloadRequest: ProfileListDownloader.ProfileListDownloadRequest
    ): HttpRequest {
        // For a userID of 42 the path ends in list-available-osm/42, and the ID is inserted as is
        // with no encoding.
        val url =
            "https://api.backend.example/api/v2/$ENDPOINT_DOWNLOAD_PROFILE_LIST${profileListDownloadRequest.userID}"
        // With Map plus, the entries on the right replace any default header of the same name, so
        // Content-Type and the signature header always take these values.
        val headers =
            HttpRequest.DEFAULT_HEADERS + mapOf(
                "Content-Type" to CONTENT_TYPE_JSON,
                HEADER_PRIMARY_SIGNATURE to profileListDownloadRequest.signature
            )

        return HttpRequest(
            url = url,
            method = HttpMethod.GET,
            headers = headers
        )
    }
}
