/*
 * Wraps the list of tempProfile entries read from a profile list response.
 */
package io.alnelio.android.core.viewprofile.adapter.model

import io.alnelio.android.core.viewprofile.ui.tempProfile

data class ProfileListResponsePayload(val profileList: List<tempProfile>)
