/*
 * Events for the offline login screen: choosing one of several eligible profiles, or entering the
 * PIN for a chosen profile.
 */
package io.alnelio.android.core.swiftlogin.ui.offlinelogin

import io.alnelio.android.core.swiftlogin.ui.common.SwiftLoginProfile

// Navigation Event as a sealed class
sealed class SwiftOfflineLoginNavigationEvent {
    data class SelectProfileForLogin(
        val eligibleProfiles: List<SwiftLoginProfile>
    ) : SwiftOfflineLoginNavigationEvent()

    data class EnterProfilePin(
        val profileId: Long,
        val profileName: String
    ) : SwiftOfflineLoginNavigationEvent()
}
