/*
 * Three parallel lists of role names, public IDs and private keys, aligned by index.
 */
package io.alnelio.android.core.viewprofile.adapter.model

data class DownloadRolesResponsePayload(val roleName: List<String>,val rolePublicId: List<String>,val rolePrivateKey: List<String>)
