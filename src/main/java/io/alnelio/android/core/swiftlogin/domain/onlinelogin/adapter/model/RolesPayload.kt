/*
 * Holds the role identifiers read from a roles response, in their original order.
 */
package io.alnelio.android.core.swiftlogin.domain.onlinelogin.adapter.model

data class RolesPayload(val rolePublicId: List<String>)
