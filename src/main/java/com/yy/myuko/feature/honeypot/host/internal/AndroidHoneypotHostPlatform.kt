/*
 * Builds the Android host platform from an app-level context: the VirtualCore environment detector
 * plus a content-provider connection check.
 */
package com.yy.myuko.feature.honeypot.host.internal

import android.content.Context

fun defaultHoneypotHostPlatform(
    context: Context,
    authority: String?,
): HoneypotHostPlatform {
    val appContext = context.applicationContext ?: context
    // A non-blank authority becomes a one-item list; null or blank falls back to
    // defaultHoneypotHostProviderAuthorities.
    return AndroidHoneypotHostPlatform(
        environmentDetector = AndroidHoneypotEnvironmentDetector(appContext),
        connectionChecker = ContentProviderHoneypotHostConnectionChecker(
            authorityProvider = { authority?.takeIf { it.isNotBlank() }?.let(::listOf) ?: defaultHoneypotHostProviderAuthorities(appContext) },
            providerClient = AndroidHoneypotHostProviderClient(appContext),
        ),
    )
}
