package com.yy.myuko.feature.mediacrypto

import android.os.Build

/**
 * Android 设备指纹基于 Build.MODEL，取不到时为 "unknown"。
 */
private fun model(): String = Build.MODEL ?: "unknown"

internal fun deviceFingerprint(): CharArray {
    return "android|${model()}".toCharArray()
}

/**
 * 历史 Android 指纹候选：`android|<arch>|<model>`，arch 取当前 `os.arch` 与以下列表（去重），
 * 供 [CryptoKeyProvider] 的 fallback 通道使用。
 */
private val LEGACY_ARCHES = listOf("aarch64", "armv8l", "armv7l", "x86_64", "i686")

internal fun legacyDeviceFingerprints(): List<CharArray> {
    // The current arch is listed first, so it becomes the legacy fingerprint pinned when a salt
    // exists without a fingerprint file. If os.arch is missing, "unknown" is used.
    val current = System.getProperty("os.arch", "unknown")
    return (listOf(current) + LEGACY_ARCHES)
        .distinct()
        .map { arch -> "android|$arch|${model()}".toCharArray() }
}
