package com.yy.myuko.shared.data.security.integrity

import android.content.Context

/**
 * The native library's own check of the APK signature, read as JSON by [parseNativeSigResult].
 * [checkCallback] says whether the check runs; [nativeCheck] is the native call, which gives null
 * where the native library is not loaded (the result is then Unavailable).
 */
class NativeApkSignatureProbe(
    private val checkCallback: () -> Boolean,
    private val nativeCheck: (Context) -> String? = { null },
) {
    fun computeNativeSigJob(context: Context): NativeSigResult {
        if (!runCatching(checkCallback).getOrDefault(false)) return NativeSigResult.Unavailable
        return parseNativeSigResult(runCatching { nativeCheck(context) }.getOrNull())
    }
}

/** Set when a locked feature was found unlocked without its gate; the attestation reports it as the honeypot signal. */
object FeatureUnlockGate {
    @Volatile
    var tampered: Boolean = false

    fun isTampered(): Boolean = tampered
}
