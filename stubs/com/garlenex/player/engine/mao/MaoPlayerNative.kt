// Stand-in for the JNI bridge to the native MAO player library (libmaoplayer), which is not
// available here: the library never loads, and each native call throws UnsatisfiedLinkError as
// an unlinked JNI method does.
package com.garlenex.player.engine.mao

object MaoPlayerNative {
    private fun unlinked(): Nothing = throw UnsatisfiedLinkError("native MAO player library is not loaded")

    @JvmStatic fun isNativeAvailable(): Boolean = false

    @JvmStatic fun nativeAddressingHasEmbeddedInit(): Boolean = unlinked()
    @JvmStatic fun nativeAddressingEndpoint(initConfigB64: String, appId: String, service: String): String? = unlinked()
    @JvmStatic fun nativeAddressingEndpointProto(initConfigB64: String, appId: String, service: String, proto: String): String? = unlinked()

    @JvmStatic fun nativeEglPresentTimeSupported(eglDisplay: Long, eglSurface: Long): Int = unlinked()
    @JvmStatic fun nativeEglNextFrameId(display: Long, surface: Long): Long = unlinked()
    @JvmStatic fun nativeEglPresentTimes(display: Long, surface: Long, ids: LongArray, count: Int, out: LongArray): Int = unlinked()

    @JvmStatic fun nativeP2pInit(trackerUrl: String, cacheDir: String): Int = unlinked()
    @JvmStatic fun nativeP2pIsOnline(): Int = unlinked()
    @JvmStatic fun nativeP2pShutdown(): Unit = unlinked()
    @JvmStatic fun nativeP2pOpenChannel(channelId: String): Unit = unlinked()
    @JvmStatic fun nativeP2pGet(channelId: String, index: Int): ByteArray? = unlinked()
    @JvmStatic fun nativeP2pPut(channelId: String, index: Int, data: ByteArray): Unit = unlinked()
    @JvmStatic fun nativeP2pPeerCount(channelId: String): Int = unlinked()
    @JvmStatic fun nativeP2pSetWant(channelId: String, indices: IntArray): Unit = unlinked()
    @JvmStatic fun nativeP2pWant(channelId: String, indices: IntArray): Unit = unlinked()

    @JvmStatic fun nativeSetCacheLimits(limit: Long, floor: Long): Int = unlinked()
    @JvmStatic fun nativeConfigureCache(dir: String, limitBytes: Long, reserveBytes: Long): Int = unlinked()
    @JvmStatic fun nativeTrimCache(): Int = unlinked()
    @JvmStatic fun nativeClearCache(): Int = unlinked()
}
