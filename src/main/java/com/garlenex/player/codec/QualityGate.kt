/*
 * Turns quality labels into pixel heights and drops the labels taller than the device's hardware
 * decoding limit, either overall or for one codec; every overload ends in the Int version.
 */
package com.garlenex.player.codec

/** 从档位标签里解析分辨率高度，用 DeviceCapability 过滤出本机能硬解的档 */
object QualityGate {

    /** 档位能播吗：硬件解码最大高度未知(0) → 不过滤；否则取档位高度 vs 本机最大高度 */
    fun filterPlayable(labels: List<String>, capability: DeviceCapability): List<String> =
        filterPlayable(labels, capability.maxHardwareHeight)

    /** 按实际档位 codec 过滤 */
    fun filterPlayableForCodec(
        labels: List<String>,
        capability: DeviceCapability,
        codec: String,
    ): List<String> = filterPlayable(labels, capability.maxHeightFor(codec))

    /** maxHeight<=0 透传不过滤，否则取档位高度 vs 本机最大高度；无法解析高度的档保留 */
    fun filterPlayable(labels: List<String>, maxHeight: Int): List<String> {
        if (maxHeight <= 0) return labels
        // Labels without a readable height count as 0 and are kept: with a 1080 limit, 720p stays,
        // 4K (2160) is dropped and an unlabelled tier stays.
        return labels.filter { (heightOf(it) ?: 0) <= maxHeight }
    }

    /** 从标签提取高度：识别 1080p/720p/2K(1440)/2160p/4K/8K 等 */
    fun heightOf(label: String): Int? {
        val l = label.lowercase()
        // The NNNp form wins, then WxH, so 1280x720 gives 720; keywords are the last resort.
        Regex("""(\d{3,4})\s*p""").find(l)?.let { return it.groupValues[1].toIntOrNull() }
        Regex("""(\d{3,4})[xX×](\d{3,4})""").find(l)?.let { return it.groupValues[2].toIntOrNull() }
        return when {
            l.contains("8k") -> 4320
            l.contains("4k") || l.contains("2160") -> 2160
            l.contains("2k") || l.contains("1440") -> 1440
            l.contains("1080") -> 1080
            l.contains("720") -> 720
            l.contains("480") -> 480
            l.contains("360") -> 360
            else -> null
        }
    }
}
