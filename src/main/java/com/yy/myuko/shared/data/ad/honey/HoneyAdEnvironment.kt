package com.yy.myuko.shared.data.ad.honey

import android.content.Context
import com.yy.myuko.feature.honeypot.host.api.HoneypotEnvironmentStatus
import com.yy.myuko.feature.honeypot.host.internal.defaultHoneypotHostPlatform

/** The ad environment: whether the app runs inside the honeypot host. */
sealed interface HoneyAdEnvironmentStatus {
    data object Honeypot : HoneyAdEnvironmentStatus
    data object Regular : HoneyAdEnvironmentStatus
    data class DetectionFailed(val reason: String) : HoneyAdEnvironmentStatus
}

/** Detects the ad environment with the honeypot host's default platform. */
fun detectHoneyAdEnvironment(context: Context): HoneyAdEnvironmentStatus =
    when (val status = defaultHoneypotHostPlatform(context, authority = null).detectEnvironment()) {
        HoneypotEnvironmentStatus.Honeypot -> HoneyAdEnvironmentStatus.Honeypot
        HoneypotEnvironmentStatus.Regular -> HoneyAdEnvironmentStatus.Regular
        is HoneypotEnvironmentStatus.DetectionFailed -> HoneyAdEnvironmentStatus.DetectionFailed(status.reason)
    }
