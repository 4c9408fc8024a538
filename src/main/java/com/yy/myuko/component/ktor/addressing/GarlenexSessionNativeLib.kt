package com.yy.myuko.component.ktor.addressing

/**
 * JNI entry points of the native garlenex core (libgarlenex). Callers check [isLoaded] first;
 * without the library a call throws UnsatisfiedLinkError, which they treat as "off".
 */
object GarlenexSessionNativeLib {
    fun isLoaded(): Boolean = isGarlenexLoaded()

    @JvmStatic
    external fun nativeNetworkChanged(available: Boolean, handle: Long)

    @JvmStatic
    external fun nativeSetFastRejectDowngrade(enabled: Boolean)

    @JvmStatic
    external fun nativeSetRealProbeEnabled(enabled: Boolean)

    @JvmStatic
    external fun nativeSessionKey(): ByteArray?

    /** Decompress capabilities as [com.yy.myuko.component.ktor.addressing.rdic.parseCoreCaps] reads them. */
    @JvmStatic
    external fun nativeCoreCaps(): IntArray?
}
