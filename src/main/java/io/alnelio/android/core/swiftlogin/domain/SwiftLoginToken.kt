/*
 * Sealed hierarchy of three token shapes, so a when over it can be exhaustive without an else
 * branch.
 */
package io.alnelio.android.core.swiftlogin.domain

sealed class SwiftLoginToken {
  /**
   * Only the trust, score, version and machine-hash fields may be null here; both id lists are
   * required.
   */
  data class SwiftOnlineLoginToken(
    val organizationPublicId: String,
    val authenticationId: String,
    val requiredDatasetsIds: List<String>,
    val trustLevel: String?,
    val totalScore: String?,
    val version:String?,
    val machineIdHash:String?,
    val requiredApproleIds: List<String>
  ) : SwiftLoginToken()

  /**
   * Unlike the online token, both id lists here may be null.
   */
  data class SwiftOfflineLoginToken(
    val organizationId: String,
    val challenge: String,
    val ephemeralPublicKey: String,
    val requestID: String?,
      val requireddatasetID: List<String>?,
      val rolePublicId: List<String>?,
  ) : SwiftLoginToken()

  data class CodeSigningToken(
      val commitObject: String,
      val socketId: String,
      val keyId: String
  ) : SwiftLoginToken()
}
