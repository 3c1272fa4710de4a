/*
 * Makes a short time-based token from a profile seed. It rounds the current UTC time down to a
 * 30-second boundary, hashes it together with the seed, and keeps 12 hex characters.
 */
package io.alnelio.android.core.common.domain

import io.alnelio.android.core.cryptography.sha256HexString
import java.util.Calendar
import java.util.TimeZone

class PidToken {

    companion object {

        fun generate(profileSeed: String): String {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

            // Snap the time to the start of its 30-second window
            when {
                calendar.get(Calendar.SECOND) < 30 -> calendar.set(Calendar.SECOND, 0)
                calendar.get(Calendar.SECOND) > 30 -> calendar.set(Calendar.SECOND, 30)
            }

            calendar.set(Calendar.MILLISECOND, 0)

            val timestamp = calendar.timeInMillis / 1000
            val originalToken = sha256HexString(profileSeed + timestamp)

            return stripToken(originalToken, timestamp)
        }

        private fun stripToken(originalToken: String, timestamp: Long): String {
            // The timestamp is always a multiple of 30, so 1700000010 % 6 gives 0, which means
            // offset 0 and characters 0 to 11.
            val tokenPosition = (timestamp % 6).toInt()
            val offset = tokenPosition * 10

            return originalToken.substring(offset, offset + 12)
        }

    }

}
