/*
 * Closed set of navigation events; the objects carry no data, while KeysToDisplay and
 * EnterProfilePin carry payloads for their destinations.
 */
package io.alnelio.android.core.viewprofile.ui

sealed class NavigationEvent {
    object ShowTemporaryProfileDetails : NavigationEvent()
    object ShowSigningKeyDetails : NavigationEvent()
    object ShowProfileDetails : NavigationEvent()

    object GoBackToProfileDetails : NavigationEvent()

    object ExitOnFailure : NavigationEvent()

    data class KeysToDisplay(val keys: List<keys>) : NavigationEvent()
    data class EnterProfilePin(val profileId: Long, val profileName: String) : NavigationEvent()
}
