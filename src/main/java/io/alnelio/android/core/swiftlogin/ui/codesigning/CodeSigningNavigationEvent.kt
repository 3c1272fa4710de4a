/*
 * Defines the single navigation request this screen emits, carrying a profile's id and name.
 */
package io.alnelio.android.core.swiftlogin.ui.codesigning

internal sealed class CodeSigningNavigationEvent {
    data class EnterProfilePin(val profileId: Long, val profileName: String) : CodeSigningNavigationEvent()
}
