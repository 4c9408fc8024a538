package com.garlenex.player.engine.mao

/**
 * The MAO engine, backed by the native player library ([MaoPlayerNative]). Its companion holds the
 * media-cache controls and the frame-timing rules that the other engines share.
 */
class MaoEngine private constructor() {
    /** Read when the engine fails: true when no other engine will take over. */
    private var noBackupEngine: () -> Boolean = { false }
    private var traceHook: ((tag: String, msg: String) -> Unit)? = null

    fun setNoBackupEngine(noBackup: () -> Boolean) {
        noBackupEngine = noBackup
    }

    fun setTraceHook(hook: (tag: String, msg: String) -> Unit) {
        traceHook = hook
    }

    /** A track of the open media; [type] 1 is audio. */
    data class TrackInfo(
        val index: Int,
        val type: Int,
        val codec: String,
        val language: String,
        val title: String,
        val channels: Int,
        val selected: Boolean,
        val isDefault: Boolean,
        /** Declared bitrate of the track in bits per second; null when the media declares none. */
        val bitrateBps: Long? = null,
    )

    companion object {
        private fun nativeOk(call: () -> Int): Boolean =
            MaoPlayerNative.isNativeAvailable() && runCatching { call() == 0 }.getOrDefault(false)

        /** Puts the media cache in [dir] with [limitBytes], keeping [reserveBytes] of disk free. */
        fun configureCache(dir: String, limitBytes: Long, reserveBytes: Long): Boolean =
            nativeOk { MaoPlayerNative.nativeConfigureCache(dir, limitBytes, reserveBytes) }

        /** Evicts least recently used files above the limit. */
        fun trimCache(): Boolean = nativeOk { MaoPlayerNative.nativeTrimCache() }

        fun clearCache(): Boolean = nativeOk { MaoPlayerNative.nativeClearCache() }

        /**
         * Whether an interval counts toward jank: one that follows a marked gap (open, pause,
         * seek, speed change) does not, nor does a non-positive one.
         */
        fun jankIntervalCounted(intervalMs: Float, cause: String?): Boolean = cause == null && intervalMs > 0f

        /** A frame is janky when it stayed on screen longer than two expected frame times. */
        fun frameJankInterval(intervalMs: Float, expectedMs: Double?): Boolean =
            expectedMs != null && expectedMs > 0.0 && intervalMs > expectedMs * 2

        /** Source frame interval from [n] PTS deltas: their median; 0 when there are none. */
        fun sourceFrameIntervalUs(deltasUs: LongArray, n: Int): Long {
            val positive = deltasUs.take(n.coerceIn(0, deltasUs.size)).filter { it > 0 }.sorted()
            return if (positive.isEmpty()) 0L else positive[positive.size / 2]
        }

        /** Expected interval between presented frames at [feedRate]; null until the source interval is known. */
        fun expectedFrameIntervalMs(sourceFrameIntervalUs: Long, feedRate: Float): Double? =
            if (sourceFrameIntervalUs <= 0L || feedRate <= 0f) null else sourceFrameIntervalUs / 1000.0 / feedRate

        /**
         * Whether any decoder can play [width] x [height]: a decoder is given as (hardware, size
         * supported); only one that supports the size counts.
         */
        fun decoderSupportsSize(decoders: List<Pair<Boolean, Boolean>>, width: Int, height: Int): Boolean =
            width <= 0 || height <= 0 || decoders.any { (_, sizeSupported) -> sizeSupported }
    }
}
