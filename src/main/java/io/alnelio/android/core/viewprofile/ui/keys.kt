package io.alnelio.android.core.viewprofile.ui

/**
 * Data class, so two instances with the same id and key are equal.
 */
data class keys(val keyId: String, val publicKey:String)
