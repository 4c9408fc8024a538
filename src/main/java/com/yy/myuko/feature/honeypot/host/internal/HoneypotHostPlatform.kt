package com.yy.myuko.feature.honeypot.host.internal

import android.content.Context
import com.yy.myuko.feature.honeypot.host.api.HoneypotEnvironmentStatus

internal fun interface HoneypotEnvironmentDetector {
    fun detectEnvironment(): HoneypotEnvironmentStatus
}

/** Checks the connection to the honeypot host's provider. */
interface HoneypotHostConnectionChecker

/** Talks to the honeypot host's content provider. */
interface HoneypotHostProviderClient

internal class AndroidHoneypotHostProviderClient(
    private val context: Context,
) : HoneypotHostProviderClient

/** The host side of the honeypot: environment detection and provider connection. */
interface HoneypotHostPlatform {
    fun detectEnvironment(): HoneypotEnvironmentStatus
}

internal class AndroidHoneypotHostPlatform(
    private val environmentDetector: HoneypotEnvironmentDetector,
    private val connectionChecker: HoneypotHostConnectionChecker,
) : HoneypotHostPlatform {
    override fun detectEnvironment(): HoneypotEnvironmentStatus = environmentDetector.detectEnvironment()
}
