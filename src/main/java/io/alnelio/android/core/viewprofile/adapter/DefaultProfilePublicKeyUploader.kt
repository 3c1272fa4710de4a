/*
 * Uploads a profile's public key to the backend, together with signed data and the user's primary
 * contact details. upload has createHttpRequest build a POST whose headers carry the organization,
 * employee and token values. The JSON body holds the Base64 key and signature and a nested dataset
 * object. The response is reduced to Success or to an Error with a message. A NetworkException
 * also becomes an Error, while other exceptions reach the caller.
 */
package io.alnelio.android.core.viewprofile.adapter

import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.cryptography.encodeToBase64String
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.viewprofile.domain.ProfilePublicKeyUploader

class DefaultProfilePublicKeyUploader(
    private val alneLioHttpClient: AlneLioHttpClient
) : ProfilePublicKeyUploader {

    companion object {
        private const val ENDPOINT_UPLOAD_PROFILE_PUBLIC_KEY = "organizations/employees/publickey"
        private const val PARAM_KEY_PUBLIC_KEY = "public_key"
        private const val PARAM_KEY_DATA = "data"
        private const val PARAM_KEY_SIGNATURE = "signature"
        private const val PARAM_KEY_PRIMARY_DATASET = "primary_dataset"
        /**
         * These four keys contain spaces and are sent verbatim as field names inside the
         * primary_dataset object.
         */
        private const val PARAM_KEY_USER_FULL_NAME = "Full Name"
        private const val PARAM_KEY_USER_CORPORATE_EMAIL = "Corporate Email"
        private const val PARAM_KEY_USER_PERSONAL_EMAIL = "Personal Email"
        private const val PARAM_KEY_USER_PHONE = "Phone Number"
    }

    override suspend fun upload(
        profilePublicKeyUploadRequest: ProfilePublicKeyUploader.ProfilePublicKeyUploadRequest
    ): ProfilePublicKeyUploader.ProfilePublicKeyUploadResult {
        val request = createHttpRequest(profilePublicKeyUploadRequest)

        return try {
            val response = alneLioHttpClient.send(request)
            when (response.isSuccessful()) {
                true -> {
                    ProfilePublicKeyUploader.ProfilePublicKeyUploadResult.Success
                }

                // Falls back to a fixed message when no error message can be read from the
                // response.
                false -> {
                    ProfilePublicKeyUploader.ProfilePublicKeyUploadResult.Error(
                        message = response.getErrorMessage() ?: "Bad response"
                    )
                }
            }
        } catch (e: NetworkException) {
            ProfilePublicKeyUploader.ProfilePublicKeyUploadResult.Error(
                message = e.localizedMessage ?: "Upload failed"
            )
        }
    }

    private fun createHttpRequest(
        profilePublicKeyUploadRequest: ProfilePublicKeyUploader.ProfilePublicKeyUploadRequest
    ): HttpRequest {
        // Headers
        val headers =
            HttpRequest.DEFAULT_HEADERS + mapOf(
                "Content-Type" to CONTENT_TYPE_JSON,
                "Organization-Id" to profilePublicKeyUploadRequest.organizationId,
                "Emp-Id" to profilePublicKeyUploadRequest.userId,
                "Pidtoken" to profilePublicKeyUploadRequest.pidToken
            )

        // Body
        val body = run {
            // The key and the signature are encoded to Base64 text so they can sit in JSON string
            // fields, while keyUploadData is passed through unchanged.
            val encodedPublicKey =
                profilePublicKeyUploadRequest.profilePublicKey.encodeToBase64String()
            val encodedSignature =
                profilePublicKeyUploadRequest.keyUploadSignature.encodeToBase64String()
            // PrimaryDataset.fromData parses the raw dataset, and its four fields are copied into
            // the nested object below.
            val primaryDataset = PrimaryDataset
                .fromData(profilePublicKeyUploadRequest.primaryDatasetData)

            // Gives a body shaped like {public_key, data, signature, primary_dataset: {Full Name,
            // Corporate Email, Personal Email, Phone Number}}.
            val bodyMap = mapOf(
                PARAM_KEY_PUBLIC_KEY to encodedPublicKey,
                PARAM_KEY_DATA to profilePublicKeyUploadRequest.keyUploadData,
                PARAM_KEY_SIGNATURE to encodedSignature,
                PARAM_KEY_PRIMARY_DATASET to mapOf(
                    PARAM_KEY_USER_FULL_NAME to primaryDataset.userFullName,
                    PARAM_KEY_USER_CORPORATE_EMAIL to primaryDataset.userCorporateEmail,
                    PARAM_KEY_USER_PERSONAL_EMAIL to primaryDataset.userPersonalEmail,
                    PARAM_KEY_USER_PHONE to primaryDataset.userPhone
                )
            )

            // The nested map is converted into a JSON object and serialized to the string that
            // becomes the request body.
            AlneLioJsonUtil.mapToJsonObject(bodyMap).toString()
        }

        // Unlike the profile list download, this request uses the v1 path and has no path
        // parameter, so the user's identity is carried only in the headers.
        return HttpRequest(
            url = "https://api.backend.example/api/v1/$ENDPOINT_UPLOAD_PROFILE_PUBLIC_KEY",
            method = HttpMethod.POST,
            headers = headers,
            body = body
        )
    }
}
