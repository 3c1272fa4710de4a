/*
 * Defines where the online login flow can navigate next: asking for the PIN of one known profile,
 * or having the user choose from a list of eligible roles or profiles.
 */
package io.alnelio.android.core.swiftlogin.ui.onlinelogin

import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginProfile
import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginRole

sealed class SwiftOnlineLoginNavigationEvent {
    data class EnterProfilePin(
        val profileId: Long,
        val profileName: String
    ) : SwiftOnlineLoginNavigationEvent()

    data class SelectRoleForLogin(
        val eligebleRoles: List<SwiftLoginRole>
    ) : SwiftOnlineLoginNavigationEvent()

    data class SelectProfileForLogin(
        val eligibleProfiles: List<SwiftLoginProfile>
    ) : SwiftOnlineLoginNavigationEvent()
}
