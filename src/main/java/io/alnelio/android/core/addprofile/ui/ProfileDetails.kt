/*
 * Holds the details entered for a new profile. The country code is stored with a leading '+', as
 * in "+44".
 */
package io.alnelio.android.core.addprofile.ui

internal data class ProfileDetails(val userFullName: String,
                                   val organizationId: String,
                                   val userPersonalEmail: String,
                                   val userCorporateEmail: String,
                                   val userPhone: String,
                                   val countryCode: String)
