/*
 * String normalizers for names and emails, using English-locale lowercasing.
 */
package io.alnelio.android.core.common.util

import java.util.Locale

/**
 * Unlike normalizeEmail, this does not trim whitespace.
 */
fun String.normalizeFullName(): String = this.lowercase(Locale.ENGLISH)

fun String.normalizeEmail(): String = this.trim().lowercase(Locale.ENGLISH)

/**
 * Trims, lowercases, splits on single spaces, drops blank pieces and capitalizes each word, so "
 * aNN  lee " becomes "Ann Lee".
 */
fun String.formatPersonName(): String {
    return this.trim()
        .lowercase(Locale.ENGLISH)
        .split(" ")
        .filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            part.replaceFirstChar { char ->
                char.uppercase(Locale.ROOT)
            }
        }
}
