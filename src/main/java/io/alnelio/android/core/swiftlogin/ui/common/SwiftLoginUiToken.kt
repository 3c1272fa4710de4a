package io.alnelio.android.core.swiftlogin.ui.common

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A sealed class to represent the UI Tokens.
 */
sealed class SwiftLoginUiToken : Parcelable {

    /**
     * The UI Token used in the Swift Online Login.
     */
    @Parcelize
    data class SwiftOnlineLoginUiToken(
        val organizationPublicId: String,
        val authenticationId: String,
        val requiredDatasetsIds: List<String>,
        val trustLevel: String?,
        val totalScore: String?,
        val version: String?,
        val machineIdHash: String?,
        var requiredApproleIds: List<String>
    ) : SwiftLoginUiToken(), Parcelable

    /**
     * The UI Token used in the Swift Offline Login.
     */
    @Parcelize
    data class SwiftOfflineLoginUiToken(
        val organizationId: String,
        val challenge: String,
        val ephemeralPublicKey: String,
        val requestID: String?,
        val requireddatasetId: List<String>?,
        val rolePublicID: List<String>?
    ) : SwiftLoginUiToken(), Parcelable

    /**
     * The UI Token used in the CodeSigning authorisation.
     */
    @Parcelize
    data class CodeSigningUiToken(
        val commitObject: String,
        val socketId: String,
        val keyId: String
    ) : SwiftLoginUiToken(), Parcelable

}
