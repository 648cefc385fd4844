/*
 * Bundles the app's branding and support contact strings into one immutable value.
 */
package com.veldeza.app

data class AppConfig(
    val appName: String,
    val tagline: String,
    val logoUrl: String,
    val supportEmail: String,
)
