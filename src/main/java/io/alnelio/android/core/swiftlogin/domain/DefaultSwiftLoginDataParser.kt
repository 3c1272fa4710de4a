/*
 * Turns a Swift Login payload string, made of a type code, a colon and a data part, into a
 * ParseSwiftLoginDataResult. invoke splits the string, picks a parser by the type code and passes
 * it only the data part. Each parser decodes either Base64 JSON or dot-separated pieces into a
 * SwiftLoginToken. Every parser catches its own exceptions, prints them and returns InvalidData
 * holding its input, so malformed data ends as a result rather than a thrown exception. The
 * parsers keep no state between calls, and all parsing runs on workDispatcher.
 */
package io.alnelio.android.core.swiftlogin.domain

import io.alnelio.android.core.cryptography.decodeBase64String
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Default implementation of Swift Login data parser for Android.
 *
 * [workDispatcher] optional param to set dispatcher which character-split work will be dispatched.
 * By default it is the Default dispatcher.
 */
class DefaultSwiftLoginDataParser internal constructor(
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ParseSwiftLoginData {

    /**
     * Splits on every colon, not just the first. For example, "4:a.b.c.d.e" gives ["4",
     * "a.b.c.d.e"] and is routed to parseHybridLoginData, while "1:x:y" gives three parts and only
     * "x" is parsed. The result is produced on workDispatcher and returned to the caller's
     * context.
     */
    override suspend operator fun invoke(
        parseSwiftLoginDataRequest: ParseSwiftLoginData.ParseSwiftLoginDataRequest
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult = withContext(workDispatcher) {
        val charSplitedSwiftLoginData = parseSwiftLoginDataRequest.swiftLoginData.split(LOGIN_DATA_SEPARATOR)

        // split always returns at least one element, so this rejects any input without a
        // separator: "abc" becomes ["abc"] and gives InvalidData. Here and for unknown codes,
        // InvalidData holds the whole original string, whereas the type parsers hold only the data
        // part.
        if (charSplitedSwiftLoginData.isEmpty() || charSplitedSwiftLoginData.size <= 1) {
            return@withContext ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
                parseSwiftLoginDataRequest.swiftLoginData
            )
        }

        // The type code must match a constant exactly, so "01" or " 1" fall to the else branch.
        val loginType = charSplitedSwiftLoginData[0]
        val loginDataPart = charSplitedSwiftLoginData[1]

        // Each branch returns the parser's result as the value of withContext; an unrecognised
        // code such as "7" or an empty code gives InvalidData.
        when (loginType) {
            LOGIN_DATA_TYPE_ONLINE -> parseSwiftOnlineLoginData(loginDataPart)
            LOGIN_DATA_TYPE_OFFLINE -> parseSwiftOfflineLoginData(loginDataPart)
            LOGIN_DATA_TYPE_OFFLINE_WITH_ROLE -> parseSwiftOfflineLoginDataWithRole(loginDataPart)
            LOGIN_DATA_TYPE_HYBRID -> parseHybridLoginData(loginDataPart)
            LOGIN_DATA_TYPE_HYBRID_WITH_ROLE -> parseHybridLoginDataWithRole(loginDataPart)
            LOGIN_DATA_TYPE_CODE_SIGNING -> parseCodeSigningData(loginDataPart)
            else -> ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
                parseSwiftLoginDataRequest.swiftLoginData
            )
        }
    }

    /**
     * Type codes are compared as plain strings against the first colon-separated part.
     */
    companion object {
        private const val LOGIN_DATA_SEPARATOR = ":"
        private const val LOGIN_DATA_TYPE_ONLINE = "1"
        private const val LOGIN_DATA_TYPE_OFFLINE = "2"
        private const val LOGIN_DATA_TYPE_CODE_SIGNING = "3"
        private const val LOGIN_DATA_TYPE_HYBRID = "4"
        private const val LOGIN_DATA_TYPE_OFFLINE_WITH_ROLE = "5"
        private const val LOGIN_DATA_TYPE_HYBRID_WITH_ROLE = "6"

        private const val LOGIN_INTENT_TYPE_ONLINE = "online"
        private const val LOGIN_INTENT_TYPE_OFFLINE = "offline"

        private const val KEY_ONLINE_DATA_ORGANIZATION_ID = "org_id"
        private const val KEY_ONLINE_DATA_REQUEST_ID = ""
        private const val KEY_ONLINE_DATA_REQUIRED_APP_ROLES_IDS = "app_roles"
        private const val KEY_ONLINE_DATA_REQUIRED_DATASET_IDS = "datasets"
        private const val KEY_ONLINE_DATA_REQUIRED_RUQO = ""
        private const val KEY_ONLINE_DATA_REQUIRED_RUQO_TRUST_LEVEL = "trust_level"
        private const val KEY_ONLINE_DATA_REQUIRED_RUQO_TOTAL_SCORE = "total_score"
        private const val KEY_ONLINE_DATA_REQUIRED_RUQO_VERSION = "version"
        private const val KEY_ONLINE_DATA_REQUIRED_RUQO_MACHINE_ID_HASH = "machine_id_hash"

        private const val KEY_CODE_SIGNING_DATA_COMMIT_OBJECT = "commit_object"
        private const val KEY_CODE_SIGNING_DATA_SOCKET_ID = "socket_id"
        private const val KEY_CODE_SIGNING_DATA_KEY_ID = "key_id"
    }


    /**
     * Decodes the data part from Base64 into a JSON object. The datasets array is mandatory, app
     * roles are optional and default to an empty list, and the ruqo values default to empty
     * strings. Success requires a non-empty datasets array plus the organisation and request ids.
     */
    internal fun parseSwiftOnlineLoginData(
        base64EncodedString: String
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult {
        try {
            val jsonEncodedLoginData = String(base64EncodedString.decodeBase64String())
            val jsonObject = JSONObject(jsonEncodedLoginData)
            // Per payload, so a reused parser carries no roles or ruqo values over from an earlier one.
            var requiredAppRoleIds = listOf<String>()
            var ruqoTrustLevel = ""
            var ruqoTotalScore = ""
            var ruqoVersion = ""
            var ruqoMachineIdHash = ""

            // getJSONArray throws when the key is absent or is not an array; the catch below turns
            // that into InvalidData.
            val requiredDatasetIds = jsonObject.getJSONArray(KEY_ONLINE_DATA_REQUIRED_DATASET_IDS)
                .parseRequiredDatasetIds()
            // Without this key the token carries an empty role list rather than failing.
            if (jsonObject.has(KEY_ONLINE_DATA_REQUIRED_APP_ROLES_IDS)) {
                requiredAppRoleIds =
                    jsonObject.getJSONArray(KEY_ONLINE_DATA_REQUIRED_APP_ROLES_IDS)
                        .parseRequiredAppRoleIds()
            }
            // When present, all four values are read from the same nested object. A missing one
            // throws and rejects the whole payload, not just the ruqo part.
            if (jsonObject.has(KEY_ONLINE_DATA_REQUIRED_RUQO)) {
                ruqoTrustLevel =
                    jsonObject.getJSONObject(KEY_ONLINE_DATA_REQUIRED_RUQO).getString(KEY_ONLINE_DATA_REQUIRED_RUQO_TRUST_LEVEL)
                ruqoTotalScore =
                    jsonObject.getJSONObject(KEY_ONLINE_DATA_REQUIRED_RUQO).getString(
                        KEY_ONLINE_DATA_REQUIRED_RUQO_TOTAL_SCORE
                    )
                ruqoVersion =
                    jsonObject.getJSONObject(KEY_ONLINE_DATA_REQUIRED_RUQO).getString(KEY_ONLINE_DATA_REQUIRED_RUQO_VERSION)
                ruqoMachineIdHash =
                    jsonObject.getJSONObject(KEY_ONLINE_DATA_REQUIRED_RUQO).getString(
                        KEY_ONLINE_DATA_REQUIRED_RUQO_MACHINE_ID_HASH
                    )
            }

            // An empty datasets array skips this block and falls through to InvalidData even if
            // every other field is valid. A missing org id or request id throws here and also ends
            // in InvalidData.
            if (requiredDatasetIds.isNotEmpty()) {
                val orgId = jsonObject.getString(KEY_ONLINE_DATA_ORGANIZATION_ID)
                val requestId = jsonObject.getString(KEY_ONLINE_DATA_REQUEST_ID)
                return ParseSwiftLoginData.ParseSwiftLoginDataResult.Success(
                    SwiftLoginToken.SwiftOnlineLoginToken(
                        organizationPublicId = orgId,
                        authenticationId = requestId,
                        requiredDatasetsIds = requiredDatasetIds,
                        trustLevel = ruqoTrustLevel,
                        totalScore = ruqoTotalScore,
                        version = ruqoVersion,
                        machineIdHash = ruqoMachineIdHash,
                        requiredApproleIds = requiredAppRoleIds
                    )
                )
            }
        } catch (exception: Exception) {
            // Writes the trace to standard error, then falls through to the shared InvalidData
            // return.
            exception.printStackTrace()
        }
        // Reached both after a caught exception and when the datasets array was empty.
        return ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
            base64EncodedString
        )
    }

    /**
     * Return list with found required Dataset Ids from JSON based required datasets data.
     */
    private fun JSONArray.parseRequiredDatasetIds(): List<String> =
        MutableList(size = length()) { index -> getString(index) }

    /**
     * Builds the list the same way as the dataset ids, keeping array order; an empty array gives
     * an empty list.
     */
    private fun JSONArray.parseRequiredAppRoleIds(): List<String> =
        MutableList(size = length()) { index -> getString(index) }

    /**
     * Expects exactly three dot-separated parts. Only the first is Base64-decoded, into the
     * organisation id; the challenge and ephemeral key are stored as the encoded text. For
     * example, "o.c.k" stores decoded "o", "c" and "k". Request, dataset and role fields stay
     * null.
     */
    internal fun parseSwiftOfflineLoginData(
        base64EncodedString: String
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult {
        try {
            val splittedOfflineLoginDataString = base64EncodedString.split('.')
            // Two or four parts skip this block and give InvalidData.
            if (splittedOfflineLoginDataString.size == 3) {
                val orgId = String(splittedOfflineLoginDataString[0].decodeBase64String())
                return ParseSwiftLoginData.ParseSwiftLoginDataResult.Success(
                    SwiftLoginToken.SwiftOfflineLoginToken(
                        organizationId = orgId,
                        challenge = splittedOfflineLoginDataString[1],
                        ephemeralPublicKey = splittedOfflineLoginDataString[2],
                        requestID = null,
                        requireddatasetID = null,
                        rolePublicId = null
                    )
                )
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
            base64EncodedString
        )
    }

    /**
     * Same layout as the plain offline form plus a fourth part, which is decoded into a
     * single-element role list.
     */
    internal fun parseSwiftOfflineLoginDataWithRole(
        base64EncodedString: String
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult {
        try {
            val splittedOfflineLoginDataString = base64EncodedString.split('.')
            val roleIds = mutableListOf(String(splittedOfflineLoginDataString[3].decodeBase64String()))
            // Only exactly four parts give Success. A fifth part leads to InvalidData, and with
            // three parts the read above throws, which is also caught and becomes InvalidData.
            if (splittedOfflineLoginDataString.size == 4) {
                val orgId = String(splittedOfflineLoginDataString[0].decodeBase64String())
                return ParseSwiftLoginData.ParseSwiftLoginDataResult.Success(
                    SwiftLoginToken.SwiftOfflineLoginToken(
                        organizationId = orgId,
                        challenge = splittedOfflineLoginDataString[1],
                        ephemeralPublicKey = splittedOfflineLoginDataString[2],
                        requestID = null,
                        requireddatasetID = null,
                        rolePublicId = roleIds
                    )
                )
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
            base64EncodedString
        )
    }

    /**
     * Needs at least five dot-separated parts, with no explicit size check. Fewer parts throw
     * IndexOutOfBoundsException, which is caught and becomes InvalidData, and parts after the
     * fifth are ignored. Parts 0, 3 and 4 are Base64-decoded into the org id, request id and a
     * one-element dataset list; parts 1 and 2 stay encoded. The result reuses
     * SwiftOfflineLoginToken with a null role.
     */
    internal fun parseHybridLoginData(
        base64EncodedString: String
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult {
        // try is used as an expression, so either the Success or the catch's InvalidData is
        // returned directly.
        return try {
            val splittedHybridLoginDataString = base64EncodedString.split('.')
            val orgId = String(splittedHybridLoginDataString[0].decodeBase64String())
            val requestId = String(splittedHybridLoginDataString[3].decodeBase64String())
            val requiredDatasetIds = mutableListOf(String(splittedHybridLoginDataString[4].decodeBase64String()))
            ParseSwiftLoginData.ParseSwiftLoginDataResult.Success(
                SwiftLoginToken.SwiftOfflineLoginToken(
                    organizationId = orgId,
                    challenge = splittedHybridLoginDataString[1],
                    ephemeralPublicKey = splittedHybridLoginDataString[2],
                    requestID = requestId,
                    requireddatasetID = requiredDatasetIds,
                    rolePublicId = null
                )
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
            ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
                base64EncodedString
            )
        }
    }

    /**
     * Same as parseHybridLoginData but needs at least six parts; the sixth is decoded into a
     * one-element role list, and anything after it is ignored.
     */
    internal fun parseHybridLoginDataWithRole(
        base64EncodedString: String
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult {
        return try {
            val splittedHybridLoginDataString = base64EncodedString.split('.')
            val orgId = String(splittedHybridLoginDataString[0].decodeBase64String())
            val requestId = String(splittedHybridLoginDataString[3].decodeBase64String())
            val requiredDatasetIds = mutableListOf(String(splittedHybridLoginDataString[4].decodeBase64String()))
            val roleIds = mutableListOf(String(splittedHybridLoginDataString[5].decodeBase64String()))
            ParseSwiftLoginData.ParseSwiftLoginDataResult.Success(
                SwiftLoginToken.SwiftOfflineLoginToken(
                    organizationId = orgId,
                    challenge = splittedHybridLoginDataString[1],
                    ephemeralPublicKey = splittedHybridLoginDataString[2],
                    requestID = requestId,
                    requireddatasetID = requiredDatasetIds,
                    rolePublicId = roleIds
                )
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
            ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
                base64EncodedString
            )
        }
    }

    /**
     * Decodes the data part as Base64 JSON and requires three string fields. If any is missing, or
     * the data does not decode or parse, getString or JSONObject throws and the result is
     * InvalidData.
     */
    internal fun parseCodeSigningData(
        base64EncodedString: String
    ): ParseSwiftLoginData.ParseSwiftLoginDataResult {
        return try {
            // Each field is read from a freshly decoded and parsed JSONObject of the same input,
            // so all three see identical content.
            val commitObject = JSONObject(String(base64EncodedString.decodeBase64String()))
                .getString(KEY_CODE_SIGNING_DATA_COMMIT_OBJECT)

            val socketId = JSONObject(String(base64EncodedString.decodeBase64String()))
                .getString(KEY_CODE_SIGNING_DATA_SOCKET_ID)

            val keyId = JSONObject(String(base64EncodedString.decodeBase64String()))
                .getString(KEY_CODE_SIGNING_DATA_KEY_ID)
            ParseSwiftLoginData.ParseSwiftLoginDataResult.Success(
                SwiftLoginToken.CodeSigningToken(
                    commitObject = commitObject,
                    socketId = socketId,
                    keyId = keyId
                )
            )
        } catch (exception: Exception) {
            exception.printStackTrace()
            ParseSwiftLoginData.ParseSwiftLoginDataResult.InvalidData(
                base64EncodedString
            )
        }
    }
}
