/*
 * Two fixed home screen states: no profile, or profiles.
 */
package io.alnelio.vr5

sealed class HomeScreenUiState {
    object NoProfile : HomeScreenUiState()
    object Profiles : HomeScreenUiState()
}
