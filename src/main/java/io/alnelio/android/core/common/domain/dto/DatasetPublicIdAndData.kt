/*
 * Pairs a public id string with a raw byte payload.
 */
package io.alnelio.android.core.common.domain.dto

data class DatasetPublicIdAndData(val publicId: String, val data: ByteArray)
