/*
 * Converts an add-profile string into profile fields, running on workDispatcher rather than the
 * caller's context. The input is checked in three layers: a ':' split must give the identifier "0"
 * and one payload, the payload must split on '.' into two Base64 parts, and the second decoded
 * part must split on ';' into exactly four fields. Any mismatch in shape, or any exception while
 * decoding, returns DataIsInvalid holding the original input.
 */
package io.alnelio.android.core.addprofile.domain

import io.alnelio.android.core.cryptography.decodeBase64String
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultAddProfileDataParser(
    private val workDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : ParseAddProfileData {

    override suspend fun invoke(
        parseAddProfileDataRequest: ParseAddProfileData.ParseAddProfileDataRequest,
    ): ParseAddProfileData.ParseAddProfileDataResult = withContext(workDispatcher) {
        val inputData = parseAddProfileDataRequest.inputData
        // Input holds an identifier followed by two Base64 parts: the issuer and the profile details
        val parts = inputData.split(INPUT_DATA_SEPARATOR)

        // A second ':' anywhere, as in "0:X:Y", gives three parts and is rejected, as is any
        // identifier other than "0".
        if (parts.isEmpty() || parts.size != 2 || parts[0] != PROFILE_DETAILS_IDENTIFIER) {
            return@withContext ParseAddProfileData.ParseAddProfileDataResult.DataIsInvalid(
                data = inputData,
            )
        }

        val profileParts = parts[1].split(PROFILE_DETAILS_DATA_SEPARATOR)
        if (profileParts.isEmpty() || profileParts.size != 2) {
            return@withContext ParseAddProfileData.ParseAddProfileDataResult.DataIsInvalid(
                data = inputData,
            )
        }

        // Decoding runs inside try, so malformed Base64 or any other exception becomes
        // DataIsInvalid instead of leaving the coroutine.
        return@withContext try {
            val organizationId = profileParts[0].decodeBase64String().toString(Charsets.UTF_8)
            val primaryDatasetBytes = profileParts[1].decodeBase64String()

            val primaryDatasetParts = primaryDatasetBytes.toString(Charsets.UTF_8).split(PRIMARY_DATASET_SEPARATOR)
            // A trailing ';' still passes: "a;b;c;" splits into four parts, leaving the phone
            // empty.
            if (primaryDatasetParts.isEmpty() || primaryDatasetParts.size != 4) {
                return@withContext ParseAddProfileData.ParseAddProfileDataResult.DataIsInvalid(
                    data = inputData,
                )
            }

            // The decoded fields come in the order name, corporate email, personal email, phone,
            // so indices 1 and 2 appear crossed relative to the argument order.
            val data = ParseAddProfileData.ParseAddProfileDataResult.Success.AddProfileData(
                organizationId = organizationId,
                userFullName = primaryDatasetParts[0],
                userPersonalEmail = primaryDatasetParts[2],
                userCorporateEmail = primaryDatasetParts[1],
                userPhone = primaryDatasetParts[3],
            )
            ParseAddProfileData.ParseAddProfileDataResult.Success(data)
        } catch (e: Exception) {
            e.printStackTrace()
            ParseAddProfileData.ParseAddProfileDataResult.DataIsInvalid(inputData)
        }
    }

    companion object {
        private const val PROFILE_DETAILS_IDENTIFIER = "0"

        private const val INPUT_DATA_SEPARATOR = ':'
        private const val PRIMARY_DATASET_SEPARATOR = ';'
        private const val PROFILE_DETAILS_DATA_SEPARATOR = '.'
    }
}
