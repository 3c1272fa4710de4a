/*
 * Carries a profile seed as raw bytes, kept private to the class.
 */
package io.alnelio.android.core.viewprofile.domain.dto

internal data class KeyPairGenerationData(private val profileSeed: ByteArray)
