/*
 * Holds one dataset entry; data defaults to null and verified to false unless set.
 */
package io.alnelio.android.core.addprofile.domain.dto

data class Dataset(
    val name: String,
    val type: String,
    val schema: String,
    val data: ByteArray? = null,
    val signature: String,
    val verified: Boolean = false,
    val publicId: String
)
