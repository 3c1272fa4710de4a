/*
 * Reports an invalid profile detail as an IllegalArgumentException with a message.
 */
package io.alnelio.android.core.addprofile.ui

internal class InvalidProfileDetailException(
    override val message: String
    ): IllegalArgumentException(message)
