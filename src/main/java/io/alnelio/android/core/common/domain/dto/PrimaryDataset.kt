/*
 * Holds four user contact fields and converts them to and from one semicolon-separated byte
 * string.
 */
package io.alnelio.android.core.common.domain.dto

data class PrimaryDataset(
    val userFullName: String,
    val userCorporateEmail: String,
    val userPersonalEmail: String,
    val userPhone: String
) {
    companion object {
        fun fromData(data: ByteArray): PrimaryDataset {
            // Decodes the bytes as UTF-8 and splits on every ';'. For example, "Ann
            // Lee;a@corp;a@home;555" gives four parts, mapped in order. Fewer than four parts
            // throws an index error, and extra parts are ignored. So a field that itself contains
            // ';' shifts the fields after it.
            val parts = data.decodeToString().split(delimiters = arrayOf(";"))
            return PrimaryDataset(
                userFullName = parts[0],
                userCorporateEmail = parts[1],
                userPersonalEmail = parts[2],
                userPhone = parts[3]
            )
        }
    }

    // UTF-8 bytes of the four fields joined with ';'
    val data: ByteArray
        get() {
            // The field order here must match the order fromData reads them back.
            val fullString = StringBuilder(userFullName)
                .append(";")
                .append(userCorporateEmail)
                .append(";")
                .append(userPersonalEmail)
                .append(";")
                .append(userPhone)
                .toString()
            return fullString.toByteArray()
        }
}
