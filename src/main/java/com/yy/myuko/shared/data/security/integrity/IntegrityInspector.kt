package com.yy.myuko.shared.data.security.integrity

import kotlinx.serialization.Serializable

/** Collects the integrity evidence of this process; [isSupported] false where the platform has no checks. */
interface IntegrityInspector {
    val isSupported: Boolean

    /** The evidence as an attestation request; null when there is nothing to report. */
    suspend fun inspect(): SecurityAttestRequest?
}

/** The integrity evidence sent at cold start ("security.attest"). */
@Serializable
data class SecurityAttestRequest(
    val tags: List<String>,
    val xposedDetected: Boolean,
    val rootDetected: Boolean,
    val epicHookDetected: Boolean,
    val hookSdkTags: List<String>,
    val apkSignatureSha256: String,
    val detail: String,
    val debuggerDetected: Boolean,
    val emulatorDetected: Boolean,
    val mitmCaDetected: Boolean,
    val honeypotTriggered: Boolean,
    val nativeSignature: String,
    val nativeSigStatus: String,
    val packageName: String,
    val deviceId: String? = null,
)
