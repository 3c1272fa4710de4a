/*
 * The single failure type thrown by the network layer to its callers.
 */
package io.alnelio.android.core.network

class NetworkException(override val message: String) : Exception(message)
