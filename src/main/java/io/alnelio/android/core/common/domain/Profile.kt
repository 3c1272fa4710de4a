/*
 * Derives profile values. The user id is the SHA-256 hex of a prefixed organization id and email.
 * The seed joins the on-screen, SMS and email codes in that order.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.cryptography.sha256HexString

class Profile {

    companion object {

        fun getUserId(organizationId: String, userCorporateEmail: String): String {
            // The same organization and email always give the same id.
            return sha256HexString("corp:email:$organizationId:$userCorporateEmail")
        }

        fun generateSeed(osmCode: OSMCode): ByteArray {
            val seed = StringBuilder()
                .append(osmCode.onscreenCode)
                .append(osmCode.smsCode)
                .append(osmCode.emailCode)

            // Kotlin's toByteArray encodes the string as UTF-8 by default.
            return seed.toString().toByteArray()
        }
    }

}
