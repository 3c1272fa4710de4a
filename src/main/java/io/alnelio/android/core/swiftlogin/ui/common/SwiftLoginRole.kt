package io.alnelio.android.core.swiftlogin.ui.common

/**
 * As a data class, equality compares role name, public id and private key together.
 */
data class SwiftLoginRole(val rolename: String, val rolePublicId: String, val rolePrivateKey: String)
