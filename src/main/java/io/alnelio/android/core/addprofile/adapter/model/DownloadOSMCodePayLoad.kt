/*
 * Holds the mail and SMS codes parsed from a download response.
 */
package io.alnelio.android.core.addprofile.adapter.model

data class DownloadOSMCodePayLoad(
    val mailCode: String,
    val smsCode: String
)
