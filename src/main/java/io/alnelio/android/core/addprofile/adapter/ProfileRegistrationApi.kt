/*
 * Implements the profile registration gateway over HTTP. Each public operation builds a JSON POST
 * to the same registration base URL, sends it through the injected client, and turns the outcome
 * into the gateway's Success or Error result. registerProfile posts the organization id and the
 * primary dataset and yields a user id and an onscreen code. verifyRegistration posts a user id,
 * an onscreen code, an SMS code and an email code, and returns organization details, mapped
 * datasets and a decoded seed. Push-notification registration checks the response status instead
 * of parsing a body.
 */
package io.alnelio.android.core.addprofile.adapter

import io.alnelio.android.core.addprofile.adapter.model.VerifyProfileResponsePayload
import io.alnelio.android.core.addprofile.adapter.model.parser.DatasetJsonParser
import io.alnelio.android.core.addprofile.adapter.model.parser.RegisterProfileResponseJsonParser
import io.alnelio.android.core.addprofile.adapter.model.parser.VerifyProfileResponseJsonParser
import io.alnelio.android.core.addprofile.domain.ProfileRegistrationGateway
import io.alnelio.android.core.addprofile.domain.dto.Dataset
import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.common.domain.dto.PrimaryDataset
import io.alnelio.android.core.common.util.AlneLioJsonUtil
import io.alnelio.android.core.cryptography.decodeBase64String
import io.alnelio.android.core.network.CONTENT_TYPE_JSON
import io.alnelio.android.core.network.HttpMethod
import io.alnelio.android.core.network.HttpRequest
import io.alnelio.android.core.network.NetworkException
import io.alnelio.android.core.network.AlneLioHttpClient
import io.alnelio.android.core.network.getErrorMessage
import io.alnelio.android.core.network.resolveBody

/**
 * Keeps no state of its own beyond the HTTP client, so concurrent calls share only that client.
 */
internal class ProfileRegistrationApi(
    private val alneLioHttpClient: AlneLioHttpClient
) : ProfileRegistrationGateway {

    override suspend fun registerProfile(
        organizationId: String,
        primaryDataset: PrimaryDataset,
        countryCode: String
    ): ProfileRegistrationGateway.RegisterProfileGatewayResult {
        val httpRequest = createRegisterProfileHttpRequest(organizationId, primaryDataset, countryCode)
        // Only NetworkException becomes an Error result, and any other exception thrown while
        // sending or parsing propagates to the caller.
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            val parsedPayload = response.resolveBody(RegisterProfileResponseJsonParser())
            ProfileRegistrationGateway.RegisterProfileGatewayResult.Success(parsedPayload.userId, parsedPayload.onscreenCode)
        } catch (e: NetworkException) {
            // If the exception carries no localized message, the fixed fallback text is used, so
            // Error always holds a non-null string.
            ProfileRegistrationGateway.RegisterProfileGatewayResult.Error(e.localizedMessage ?: "Failed to register profile")
        }
    }

    override suspend fun verifyRegistration(
        organizationId: String,
        userId: String,
        osmCode: OSMCode
    ): ProfileRegistrationGateway.VerifyRegistrationGatewayResult {
        val httpRequest = createVerifyRegistrationHttpRequest(organizationId, userId, osmCode)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            // The verify parser is handed a DatasetJsonParser so it can parse the nested dataset
            // entries of the response.
            val parsedPayload = response.resolveBody(VerifyProfileResponseJsonParser(DatasetJsonParser()))
            // Each dataset payload is converted with toGatewayDataset, and kviqSeed is
            // Base64-decoded before it reaches the domain layer.
            ProfileRegistrationGateway.VerifyRegistrationGatewayResult.Success(
                organizationName = parsedPayload.organizationName,
                organizationPublicKey = parsedPayload.organizationPublicKey,
                datasets = parsedPayload.datasets.map { it.toGatewayDataset() },
                kviqSeed = parsedPayload.kviqSeed.decodeBase64String()
            )
        } catch (e: NetworkException) {
            ProfileRegistrationGateway.VerifyRegistrationGatewayResult.Error(e.localizedMessage ?: "Failed to verify profile")
        }
    }

    override suspend fun pushNotificationRegisteration(
        corpEmail: String,
        deviceToken: String,
        organizationId: String,
        userId: String,
        pidToken: String
    ): ProfileRegistrationGateway.PushNotificattionRegisterationResult {
        val httpRequest = createPushNotificationRegisterHttpRequest(corpEmail, deviceToken, organizationId, userId, pidToken)
        return try {
            val response = alneLioHttpClient.send(httpRequest)
            // Unlike the other two calls, no body parser is used here: a successful status alone
            // means Success, and any other status reads the server's error message, falling back
            // to "Bad Response" when there is none.
            if (response.isSuccessful()) {
                ProfileRegistrationGateway.PushNotificattionRegisterationResult.Success
            } else {
                val errorMessage = response.getErrorMessage()
                ProfileRegistrationGateway.PushNotificattionRegisterationResult.Error(errorMessage ?: "Bad Response")
            }
        } catch (e: NetworkException) {
            ProfileRegistrationGateway.PushNotificattionRegisterationResult.Error(e.localizedMessage ?: "Bad Response")
        }
    }

    private fun createRegisterProfileHttpRequest(organizationId: String, primaryDataset: PrimaryDataset, countryCode: String): HttpRequest {
        // Map plus keeps the right-hand entry on a key clash, so this Content-Type and
        // Country-Code replace any same-named entries in DEFAULT_HEADERS.
        val httpHeaders = HttpRequest.DEFAULT_HEADERS +
                mapOf(
                    "Content-Type" to CONTENT_TYPE_JSON,
                    HEADER_COUNTRY_CODE to countryCode
                )
        // The primary dataset is nested as an inner object under its own key, so the body has the
        // shape {organization_id, primary_dataset: {Full Name, Corporate Email, Personal Email,
        // Phone Number}}.
        val jsonBody = mapOf(
            REGISTER_PARAM_KEY_ORGANIZATION_ID to organizationId,
            REGISTER_PARAM_KEY_PRIMARY_DATASET to mapOf(
                REGISTER_PARAM_KEY_USER_FULL_NAME to primaryDataset.userFullName,
                REGISTER_PARAM_KEY_USER_CORPORATE_EMAIL to primaryDataset.userCorporateEmail,
                REGISTER_PARAM_KEY_USER_PERSONAL_EMAIL to primaryDataset.userPersonalEmail,
                REGISTER_PARAM_KEY_USER_PHONE to primaryDataset.userPhone
            )
        )
        // The map is turned into a JSON object and serialized to a string, because the request
        // body is plain text.
        return HttpRequest(
            url = "https://registration.example/api/v1/$ENDPOINT_REGISTER_PROFILE",
            method = HttpMethod.POST,
            headers = httpHeaders,
            body = AlneLioJsonUtil.mapToJsonObject(jsonBody).toString()
        )
    }

    /**
     * The organization id, user id and pid token travel as headers, while the body carries only
     * the corporate email and the device token.
     */
    fun createPushNotificationRegisterHttpRequest(
        corpEmail: String, deviceToken: String, organizationId: String, userId: String, pidToken: String
    ): HttpRequest {
        val httpHeaders = HttpRequest.DEFAULT_HEADERS + mapOf(
            "Content-Type" to CONTENT_TYPE_JSON,
            "Organization-Id" to organizationId,
            "Emp-Id" to userId,
            "Pidtoken" to pidToken
        )
        val jsonBody = mapOf(
            PUSH_NOTIFICATION_KEY_USER_CORPORATE_EMAIL to corpEmail,
            PUSH_NOTIFICATION_KEY_DEVICE_TOKEN to deviceToken
        )
        return HttpRequest(
            url = "https://registration.example/api/v1/$ENDPOINT_PUSH_NOTIFICATION",
            method = HttpMethod.POST,
            headers = httpHeaders,
            body = AlneLioJsonUtil.mapToJsonObject(jsonBody).toString()
        )
    }

    private fun createVerifyRegistrationHttpRequest(organizationId: String, userId: String, osmCode: OSMCode): HttpRequest {
        // This request adds only the JSON content type, with no Country-Code header.
        val httpHeaders = HttpRequest.DEFAULT_HEADERS + ("Content-Type" to CONTENT_TYPE_JSON)
        // All three codes from OSMCode are sent together with the user id and organization id in a
        // single flat object.
        val jsonBody = mapOf(
            VERIFY_PARAM_KEY_ONSCREEN_CODE to osmCode.onscreenCode,
            VERIFY_PARAM_KEY_SMS_CODE to osmCode.smsCode,
            VERIFY_PARAM_KEY_EMAIL_CODE to osmCode.emailCode,
            VERIFY_PARAM_KEY_USER_ID to userId,
            VERIFY_PARAM_KEY_ORGANIZATION_ID to organizationId
        )
        return HttpRequest(
            url = "https://registration.example/api/v1/$ENDPOINT_VERIFY_REGISTRATION",
            method = HttpMethod.POST,
            headers = httpHeaders,
            body = AlneLioJsonUtil.mapToJsonObject(jsonBody).toString()
        )
    }



    companion object {
        // Endpoints
        private const val ENDPOINT_REGISTER_PROFILE = "organizations/employees/profile"
        private const val ENDPOINT_VERIFY_REGISTRATION = "organizations/employees/verify-osm"
        private const val ENDPOINT_PUSH_NOTIFICATION = "organizations/employees/push-notification-register"

        // Register Params
        private const val REGISTER_PARAM_KEY_ORGANIZATION_ID = "organization_id"
        private const val REGISTER_PARAM_KEY_PRIMARY_DATASET = "primary_dataset"
        /**
         * These dataset keys are labels containing spaces and capitals rather than snake_case, and
         * they must match exactly what the server reads.
         */
        private const val REGISTER_PARAM_KEY_USER_FULL_NAME = "Full Name"
        private const val REGISTER_PARAM_KEY_USER_CORPORATE_EMAIL = "Corporate Email"
        private const val REGISTER_PARAM_KEY_USER_PERSONAL_EMAIL = "Personal Email"
        private const val REGISTER_PARAM_KEY_USER_PHONE = "Phone Number"

        // Register Headers
        private const val HEADER_COUNTRY_CODE = "Country-Code"

        // Verify Registration Params
        private const val VERIFY_PARAM_KEY_ONSCREEN_CODE = "onscreen_code"
        private const val VERIFY_PARAM_KEY_SMS_CODE = "sms_code"
        private const val VERIFY_PARAM_KEY_EMAIL_CODE = "email_code"
        /**
         * The user id is sent under the key emp_id, which is the same identifier the push request
         * puts in its Emp-Id header.
         */
        private const val VERIFY_PARAM_KEY_USER_ID = "emp_id"
        /**
         * This aliases the register key, so both request bodies always use the same organization
         * id field name.
         */
        private const val VERIFY_PARAM_KEY_ORGANIZATION_ID = REGISTER_PARAM_KEY_ORGANIZATION_ID

        // Push notification register params
        private const val PUSH_NOTIFICATION_KEY_DEVICE_TOKEN = "token"
        private const val PUSH_NOTIFICATION_KEY_USER_CORPORATE_EMAIL = "corporate_email"



        /**
         * schema is stored as its string form in the domain Dataset, and name, type, signature and
         * publicId are copied unchanged.
         */
        private fun VerifyProfileResponsePayload.DatasetPayload.toGatewayDataset() = Dataset(
            name = name,
            type = type,
            schema = schema.toString(),
            signature = signature,
            publicId = publicId
        )
    }

}
