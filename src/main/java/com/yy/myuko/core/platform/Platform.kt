/*
 * Describes the running platform through a sealed hierarchy: each platform supplies a name and a
 * CPU architecture, while OS version and device model default to empty strings. nameAndArch joins
 * the name with the architecture's display name, so Android on ARM64 reads "Android arm64".
 */
package com.yy.myuko.core.platform

sealed class Platform {
    abstract val name: String
    abstract val arch: Arch

    open val osVersion: String
        get() = ""

    open val deviceModel: String
        get() = ""

    val nameAndArch: String
        get() = "$name ${arch.displayName}"

    /**
     * Marked final so data class Android keeps this text instead of generating its own toString.
     */
    final override fun toString(): String = nameAndArch

    sealed class Mobile : Platform()

    data class Android(
        override val arch: Arch,
        override val osVersion: String = "",
        override val deviceModel: String = "",
    ) : Mobile() {
        override val name: String
            get() = "Android"
    }
}

/**
 * CPU architecture of the running process.
 */
enum class Arch(val displayName: String) {
    ARM32("arm32"),
    ARM64("arm64"),
    X86("x86"),
    X64("x64"),
    /**
     * Chosen by currentPlatform when os.arch is missing or unrecognised.
     */
    UNKNOWN("unknown"),
}

/**
 * The platform this process runs on, read from the Android build fields.
 */
fun currentPlatform(): Platform = Platform.Android(
    arch = when (System.getProperty("os.arch")?.lowercase()) {
        "aarch64", "arm64" -> Arch.ARM64
        "arm", "armv7l", "armv8l" -> Arch.ARM32
        "x86_64", "amd64" -> Arch.X64
        "x86", "i386", "i686" -> Arch.X86
        else -> Arch.UNKNOWN
    },
    osVersion = runCatching { android.os.Build.VERSION.RELEASE }.getOrNull().orEmpty(),
    deviceModel = runCatching { android.os.Build.MODEL }.getOrNull().orEmpty(),
)
