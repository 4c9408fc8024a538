/*
 * Reads the device's AVC and HEVC decoders to answer two playback questions: whether a quality
 * rank is taller than any decoder supports, and what each decoder can do when two streams play at
 * once for a quality relay. AndroidDecodeCapability probes once and keeps the greatest height,
 * while AndroidQualityRelayDeviceProbe gathers memory, power-save, thermal and per-decoder facts
 * on every call and leaves the verdict to QualityRelayDeviceGate.evaluate. Both use videoDecoders.
 */
package com.yy.myuko.shared.domain.playback

import android.app.ActivityManager
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.os.PowerManager

/**
 * Only these two types feed the height cap; the relay probe passes its own mime to decoderFacts.
 */
private val decodeMimes = listOf("video/avc", "video/hevc")

/**
 * Keeps decoders, not encoders, that declare mime (case ignored); if the codec list cannot be
 * built, the result is empty instead of an error.
 */
private fun videoDecoders(mime: String): List<MediaCodecInfo> =
    runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList() }.getOrDefault(emptyList())
        .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) } }

/**
 * 按本机解码器支持的最大高度判断档位是否过重；查不到解码器时不拦。
 * [isDebuggable] 只影响首次探测是否打日志。
 */
class AndroidDecodeCapability(
    private val isDebuggable: Boolean = false,
) : DecodeCapability {
    /**
     * Computed on first use and kept for the object's life; null when no decoder reports a height.
     */
    private val maxHeight: Int? by lazy {
        val heights = decodeMimes.flatMap { mime ->
            videoDecoders(mime).mapNotNull { info ->
                runCatching { info.getCapabilitiesForType(mime).videoCapabilities.supportedHeights.upper }.getOrNull()
            }
        }
        heights.maxOrNull().also { if (isDebuggable) println("decode capability: maxHeight=$it") }
    }

    override fun isTooHeavy(qualityRank: Int): Boolean {
        // Rank is compared as a height: with a cap of 1080, rank 1440 is too heavy and 1080 is
        // not; an unknown cap never blocks.
        val cap = maxHeight ?: return false
        return qualityRank > cap
    }
}

/** 画质接力设备判定的 Android 实现：内存、省电、温控与解码器事实取自系统服务。 */
class AndroidQualityRelayDeviceProbe(
    private val context: Context,
) : QualityRelayDeviceProbe {
    override fun verdict(rankA: Int, rankB: Int, speed: Float): QualityRelayDeviceGate.Verdict {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Without an ActivityManager the MemoryInfo is left unfilled, so totalMem stays 0.
        val memory = ActivityManager.MemoryInfo().also { activityManager?.getMemoryInfo(it) }
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // currentThermalStatus exists from API 29; below that, or without a PowerManager, thermal
        // never counts as severe.
        val thermalSevere = Build.VERSION.SDK_INT >= 29 &&
            (power?.currentThermalStatus ?: 0) >= PowerManager.THERMAL_STATUS_SEVERE
        return QualityRelayDeviceGate.evaluate(
            device = QualityRelayDeviceGate.DeviceInfo(
                sdkInt = Build.VERSION.SDK_INT,
                totalRamMb = memory.totalMem / (1024L * 1024L),
                lowRamDevice = activityManager?.isLowRamDevice == true,
            ),
            runtime = QualityRelayDeviceGate.Runtime(
                thermalSevere = thermalSevere,
                powerSave = power?.isPowerSaveMode == true,
            ),
            rankA = rankA,
            rankB = rankB,
            speed = speed,
            decoders = { mime, width, height -> decoderFacts(mime, width, height) },
            thresholds = QualityRelayDeviceGate.Thresholds.FirstBatch,
        )
    }

    /**
     * One entry per decoder of mime; a decoder whose capabilities cannot be read gets 0 instances
     * and no frame rate.
     */
    private fun decoderFacts(mime: String, width: Int, height: Int): List<QualityRelayDeviceGate.DecoderFacts> =
        videoDecoders(mime).map { info ->
            val caps = runCatching { info.getCapabilitiesForType(mime) }.getOrNull()
            val fpsUpper = runCatching {
                caps?.videoCapabilities?.getAchievableFrameRatesFor(width, height)?.upper
            }.getOrNull()
            // Performance points are not probed, so they are reported unknown; below API 29 each
            // decoder counts as hardware because isHardwareAccelerated needs API 29.
            QualityRelayDeviceGate.DecoderFacts(
                name = info.name,
                maxInstances = caps?.maxSupportedInstances ?: 0,
                performancePointsKnown = false,
                performancePointHit = null,
                achievableFpsUpper = fpsUpper,
                hardware = Build.VERSION.SDK_INT < 29 || info.isHardwareAccelerated,
            )
        }
}
