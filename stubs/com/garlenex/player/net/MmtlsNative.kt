// Stand-in for the JNI bridge to the native mmTLS library (libzhuque_mmtls_jni), which is not
// available here: the library never loads, and each native call throws UnsatisfiedLinkError as
// an unlinked JNI method does.
package com.garlenex.player.net

object MmtlsNative {
    private fun unlinked(): Nothing = throw UnsatisfiedLinkError("native mmTLS library is not loaded")

    @JvmStatic fun ensureLoaded(): Boolean = false

    /** Keys pinned at build time live in the library; none without it. */
    @JvmStatic fun pinsAreRuntime(): Boolean = false

    @JvmStatic fun nativeIsPinned(): Boolean = false

    @JvmStatic fun nativeBuildTimePins(): String = unlinked()
    @JvmStatic fun nativeSetRuntimePins(pins: String): Int = unlinked()
    @JvmStatic fun nativeHttpRequest(origin: String, method: String, path: String, headers: Array<String>, body: ByteArray?): ByteArray? = unlinked()
    @JvmStatic fun nativeLastTier(): Int = unlinked()
    @JvmStatic fun nativeReset(): Unit = unlinked()
}
