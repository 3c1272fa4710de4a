/*
 * Parses a temporary-profile string of the form type:payload, where type must be 7 and payload is
 * Base64-encoded JSON holding socket_id and device_hostname. invoke moves the work onto
 * workDispatcher, checks the prefix and hands the second token to parseTemporaryProfileData, which
 * decodes it and builds a TemporaryProfileData or reports InvalidData.
 */
package io.alnelio.android.core.viewprofile.domain

import io.alnelio.android.core.cryptography.decodeBase64String
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DefaultTemporaryProfileDataParser(
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ParseTemporaryProfileData {
    override suspend operator fun invoke(parseTemporaryProfileDataRequest: ParseTemporaryProfileData.ParseTemporaryProfileDataRequest): ParseTemporaryProfileData.ParseTemporaryProfileDataResult {
        return withContext(workDispatcher){
            val tokens = parseTemporaryProfileDataRequest.tempProfileData.split(TEMP_PROFILE_DATA_SEPARATOR)
            // For example, "7:abc" splits into ["7","abc"] and is parsed, while "7" alone gives
            // one token and "8:abc" fails the type check. Both of those return InvalidData with
            // the whole input. Tokens after the second are ignored.
            if(tokens.isNotEmpty() && tokens.size>1 && tokens[0]==TEMP_PROFILE_DATA_TYPE){
                parseTemporaryProfileData(tokens[1])
            }
            else {
                ParseTemporaryProfileData.ParseTemporaryProfileDataResult.InvalidData(parseTemporaryProfileDataRequest.tempProfileData)
            }
        }
    }

     fun parseTemporaryProfileData(data: String): ParseTemporaryProfileData.ParseTemporaryProfileDataResult {
        return try {
            val json = String(data.decodeBase64String())
            val profileData = JSONObject(json)
            val socketId = profileData.getString(KEY_CODE_TEMP_PROFILE_DATA_SOCKET_ID)
            val deviceHostName = profileData.getString(KEY_CODE_TEMP_PROFILE_DATA_HOST_NAME)
            val temp_profileData = TemporaryProfileData(
                deviceHostName,
                socketId
            )
            ParseTemporaryProfileData.ParseTemporaryProfileDataResult.Success(temp_profileData)
        } catch (e: Exception) {
            e.printStackTrace()
            ParseTemporaryProfileData.ParseTemporaryProfileDataResult.InvalidData(data)
        }
    }
    companion object {
        private const val TEMP_PROFILE_DATA_SEPARATOR = ":"
        private const val TEMP_PROFILE_DATA_TYPE = "7"

        private const val KEY_CODE_TEMP_PROFILE_DATA_SOCKET_ID = "socket_id"
        private const val KEY_CODE_TEMP_PROFILE_DATA_HOST_NAME = "device_hostname"
    }
}
