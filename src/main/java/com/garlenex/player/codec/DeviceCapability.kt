/*
 * Describes a device's hardware decode and super-resolution support, and derives a codec choice
 * and height limits from the flags and per-codec heights.
 */
package com.garlenex.player.codec

/**
 * 设备 GPU 性能
 */
data class DeviceCapability(
    val superResolution: Boolean,
    val superResModel: String?,
    val av1HwDecode: Boolean,
    val hevcHwDecode: Boolean,
    val maxResolution: String,
    val gpuModel: String,
    // 各 codec 的硬解支持与最大硬解高度
    val h264HwDecode: Boolean = false,
    val maxH264Height: Int = 0,
    val maxHevcHeight: Int = 0,
    val maxAv1Height: Int = 0,
) {
    /**
     * All heights default to 0, so this stays 0 unless one is set.
     */
    val maxHardwareHeight: Int
        get() = maxOf(maxH264Height, maxHevcHeight, maxAv1Height)

    /**
     * Case-insensitive, so "HVC1" gives maxHevcHeight; unknown names give 0.
     */
    fun maxHeightFor(codec: String): Int = when (codec.lowercase()) {
        "av1", "av01" -> maxAv1Height
        "avc", "avc1", "h264" -> maxH264Height
        "hevc", "hvc1", "hev1", "h265" -> maxHevcHeight
        else -> 0
    }

    /**
     * The first true flag wins, and H264 is the fallback even when h264HwDecode is false.
     */
    fun preferredCodec(): PreferredCodec = when {
        superResolution -> PreferredCodec.SUPER_RES
        av1HwDecode -> PreferredCodec.AV1
        hevcHwDecode -> PreferredCodec.HEVC
        else -> PreferredCodec.H264
    }

    fun supports4k(): Boolean = maxHardwareHeight >= 2160
}
