package io.alnelio.android.core.viewprofile.ui

/**
 * isActive picks between the activate and deactivate calls; deactivatedAt may be null.
 */
data class tempProfile(val Hostname: String, val publicId: String, val isTemporary: String,val createdAt:String,val deactivatedAt: String?, val isActive:Boolean)
