/*
 * Success wraps a non-null value; Failure carries a message and an optional exception.
 */
package io.alnelio.android.core.common.util

sealed class Result<out T> {
    data class Success<T : Any>(val value: T) : Result<T>()
    data class Failure(val message: String, val cause: Exception? = null) : Result<Nothing>()
}
