/*
 * Sorts the device into four tiers from total RAM and CPU core count, then maps each tier to fixed
 * playback limits such as resolution, buffer length, bitrate and cache size. getProfile samples
 * the hardware once and keeps the result in a volatile field until clearCache drops it.
 * getDeviceTier, isLowEndDevice and the Context overload of getConstraints all go through that
 * cache, while evaluate classifies raw numbers without touching it. canSoftwareDecode only reads
 * the cache, so its answer depends on getProfile having run first.
 */
package com.garlenex.player.engine

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log

/**
 * 低端设备自适应降级保护器。
 *
 * 功能目的：
 * 根据设备能力（RAM、CPU 核心数）对设备分级，并给出对应的播放参数约束，
 * 防止 OOM/ANR/发热等问题。
 *
 * 设备分级：
 * - HIGH（旗舰）：2160P 上限，缓冲 15s，码率上限 20Mbps
 * - MEDIUM（中端）：1080P 上限，缓冲 10s，码率上限 10Mbps
 * - LOW（入门/低端）：720P 上限，缓冲 5s，码率上限 5Mbps，禁用特效
 * - ULTRA_LOW（超低端）：480P 上限，缓冲 3s，码率上限 2Mbps，优先软解，禁用特效
 */
object LowEndDeviceProtector {

    private const val TAG = "LowEndDevice"

    /** 设备能力分级 */
    enum class DeviceTier {
        /** 高端机：旗舰，2160P 上限 */
        HIGH,
        /** 中端机：RAM 3-6GB，1080P 上限 */
        MEDIUM,
        /** 低端机：RAM 2-3GB，720P 上限 + 保守参数 */
        LOW,
        /** 超低端机：RAM < 2GB，480P + 最小化参数 */
        ULTRA_LOW,
    }

    /**
     * 设备画像（RAM + 核心数 + 分级 + 型号 + SDK 版本）。
     * 供外部读取设备硬件信息。
     */
    data class DeviceProfile(
        val ramMb: Long,           // 内存大小
        val cpuCores: Int,         // 可用核心数
        val tier: DeviceTier,      // 设备分级
        val model: String,         // 设备型号
        val apiLevel: Int,         // Android SDK 版本
    )

    /**
     * 播放参数限制（由 DeviceTier 得出）。
     */
    data class PlaybackConstraints(
        val maxResolution: Int,       // 最大播放高度 (480/720/1080/2160)
        val preloadEnabled: Boolean,  // 是否启用预加载
        val preloadCount: Int,        // preload 数量 (3/2/0)
        val cacheSizeMb: Int,         // 缓存大小 (64/32/16/8 MB)
        val preferSoftDecode: Boolean,// 优先软解
        val maxBufferMs: Int,         // 最大缓冲 (3000/5000/10000/15000 ms)
        val maxBitrateBps: Long,       // 最大码率
        val disableEffects: Boolean,   // 禁用特效
    )

    /**
     * 设备限制组合（供引擎调用）。
     */
    class Constraints(
        val maxBufferMs: Int,
        val maxBitrateBps: Long,
        private val disableEffects: Boolean,
    ) {
        /**
         * Compares all three fields, including the private disableEffects, so two instances built
         * from the same tier are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Constraints) return false
            if (this.maxBufferMs != other.maxBufferMs) return false
            if (this.maxBitrateBps != other.maxBitrateBps) return false
            if (this.disableEffects != other.disableEffects) return false
            return true
        }

        /**
         * Folds the same three fields that equals compares, so equal instances always get equal
         * hashes.
         */
        override fun hashCode(): Int {
            var result = maxBufferMs.hashCode()
            result = 31 * result + maxBitrateBps.hashCode()
            result = 31 * result + disableEffects.hashCode()
            return result
        }

        override fun toString(): String =
            "Constraints(maxBufferMs=$maxBufferMs, maxBitrateBps=$maxBitrateBps, disableEffects=$disableEffects)"
    }

    /**
     * Written without a lock, so two threads calling getProfile at once may both sample the
     * hardware; the later write is kept.
     */
    @Volatile
    private var cachedProfile: DeviceProfile? = null

    /**
     * 获取设备画像（带缓存）。
     *
     * 实时读取 RAM + CPU + SDK，缓存命中时 O(1) 返回。
     * 缓存仅在进程生命周期内有效（每次冷启动重新采样）。
     */
    fun getProfile(context: Context): DeviceProfile {
        cachedProfile?.let { return it }

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val memInfo = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        // totalMem is in bytes and integer division truncates, e.g. 3,221,225,472 bytes gives 3072
        // MB.
        val ramMb = memInfo.totalMem / (1024 * 1024)
        val cpuCores = Runtime.getRuntime().availableProcessors()
        val tier = classifyTier(ramMb, cpuCores)
        val profile = DeviceProfile(
            ramMb = ramMb,
            cpuCores = cpuCores,
            tier = tier,
            model = Build.MODEL,
            apiLevel = Build.VERSION.SDK_INT,
        )
        Log.i(TAG, "设备画像: model=${profile.model}, ram=${ramMb}MB, cores=${cpuCores}, tier=${tier.name}, api=${profile.apiLevel}")
        cachedProfile = profile
        return profile
    }

    /**
     * 获取当前设备分级。
     */
    fun getDeviceTier(context: Context): DeviceTier =
        getProfile(context).tier

    /**
     * 设备分级判定。
     * - RAM < 2GB → ULTRA_LOW
     * - RAM 2-3GB → LOW
     * - RAM 3-4GB 且核心数 ≤ 2 → LOW
     * - RAM 3-6GB（其余情况） → MEDIUM
     * - RAM ≥ 6GB → HIGH
     */
    internal fun classifyTier(ramMb: Long, cpuCores: Int): DeviceTier {
        val ramGb = ramMb / 1024.0
        // Branches are tried top down and the first match wins. Example: 3072 MB gives ramGb 3.0,
        // which is not below 3.0, so the result is LOW with 2 cores and MEDIUM with 8. 6144 MB
        // gives 6.0 and falls through to HIGH.
        return when {
            ramGb < 2.0 -> DeviceTier.ULTRA_LOW
            ramGb < 3.0 -> DeviceTier.LOW
            // Only reached when RAM is at least 3 GB, because smaller values returned above, so
            // this catches 3 to 4 GB devices with at most two cores.
            cpuCores <= 2 && ramGb < 4.0 -> DeviceTier.LOW
            ramGb < 6.0 -> DeviceTier.MEDIUM
            else -> DeviceTier.HIGH
        }
    }

    /**
     * 获取完整的播放参数约束。
     */
    fun getConstraints(profile: DeviceProfile): PlaybackConstraints = when (profile.tier) {
        // The buffer, bitrate and effects numbers in each branch are repeated in evaluate, so a
        // change here needs the matching change there.
        DeviceTier.HIGH -> PlaybackConstraints(
            maxResolution = 2160,
            preloadEnabled = true,
            preloadCount = 3,
            cacheSizeMb = 64,
            preferSoftDecode = false,
            maxBufferMs = 15000,
            maxBitrateBps = 20_000_000L,
            disableEffects = false,
        )
        DeviceTier.MEDIUM -> PlaybackConstraints(
            maxResolution = 1080,
            preloadEnabled = true,
            preloadCount = 2,
            cacheSizeMb = 32,
            preferSoftDecode = false,
            maxBufferMs = 10000,
            maxBitrateBps = 10_000_000L,
            disableEffects = false,
        )
        DeviceTier.LOW -> PlaybackConstraints(
            maxResolution = 720,
            preloadEnabled = false,
            preloadCount = 0,
            cacheSizeMb = 16,
            preferSoftDecode = false,
            maxBufferMs = 5000,
            maxBitrateBps = 5_000_000L,
            disableEffects = true,
        )
        DeviceTier.ULTRA_LOW -> PlaybackConstraints(
            maxResolution = 480,
            preloadEnabled = false,
            preloadCount = 0,
            cacheSizeMb = 8,
            preferSoftDecode = true,
            maxBufferMs = 3000,
            maxBitrateBps = 2_000_000L,
            disableEffects = true,
        )
    }

    /**
     * Triggers hardware sampling on the first call, through getProfile.
     */
    fun getConstraints(context: Context): PlaybackConstraints = getConstraints(getProfile(context))

    /**
     * 按 RAM 与核心数分级，给出简化的设备约束。
     */
    fun evaluate(ramMb: Long, cpuCores: Int): Constraints = when (classifyTier(ramMb, cpuCores)) {
        // Uses the same per-tier numbers as getConstraints but classifies the given arguments
        // directly, so it neither reads nor fills cachedProfile.
        DeviceTier.HIGH -> Constraints(
            maxBufferMs = 15000,
            maxBitrateBps = 20_000_000L,
            disableEffects = false,
        )
        DeviceTier.MEDIUM -> Constraints(
            maxBufferMs = 10000,
            maxBitrateBps = 10_000_000L,
            disableEffects = false,
        )
        DeviceTier.LOW -> Constraints(
            maxBufferMs = 5000,
            maxBitrateBps = 5_000_000L,
            disableEffects = true,
        )
        DeviceTier.ULTRA_LOW -> Constraints(
            maxBufferMs = 3000,
            maxBitrateBps = 2_000_000L,
            disableEffects = true,
        )
    }

    /**
     * 当前设备是否为低端设备（LOW 或 ULTRA_LOW）。
     */
    fun isLowEndDevice(context: Context): Boolean {
        // Samples and caches the profile on the first call, like the other Context-based methods.
        val tier = getDeviceTier(context)
        return tier == DeviceTier.LOW || tier == DeviceTier.ULTRA_LOW
    }

    /**
     * 是否应禁用缓存（返回 true）。
     * 当可用磁盘 < 100MB 时。
     */
    fun shouldDisableCache(context: Context): Boolean {
        // Any exception, such as StatFs rejecting the path, is logged and answered with false, so
        // the cache stays enabled.
        return try {
            val stat = StatFs(context.cacheDir.absolutePath)
            // Integer division truncates, e.g. 104,857,599 free bytes gives 99 MB, which is below
            // 100 and disables the cache.
            val availableMb = stat.availableBytes / (1024 * 1024)
            if (availableMb < 100) {
                Log.w(TAG, "ディスク残量 ${availableMb}MB < 100MB — キャッシュ無効化")
                true
            } else false
        } catch (e: Exception) {
            Log.e(TAG, "StatFs check failed", e)
            false
        }
    }

    /**
     * 清除缓存的设备画像，下次 getProfile 时重新采样。
     */
    fun clearCache() {
        // After this, canSoftwareDecode allows every stream until getProfile is called again.
        cachedProfile = null
    }

    /**
     * 判定设备能否软解指定视频。
     *
     * 策略：
     * - 非 ULTRA_LOW 设备（或画像尚未缓存）：允许软解
     * - ULTRA_LOW 且 HEVC 且宽度 > 640 或高度 > 360：禁止软解，强制硬解
     *
     * @param width  解码源宽度
     * @param height 解码源高度
     * @param codec  视频编码（avc / hevc / h265 / av1）
     * @return true=允许软解；false=强制硬解
     */
    fun canSoftwareDecode(width: Int, height: Int, codec: String): Boolean {
        val profile = cachedProfile ?: return true  // 缓存未就绪——默认放行
        if (profile.tier != DeviceTier.ULTRA_LOW) return true
        // Matching uses substrings after lowercasing, so values such as "video/hevc" or "H.265"
        // count as HEVC, while avc or av1 are always allowed. Example on ULTRA_LOW: HEVC at
        // 640x360 is allowed, and HEVC at 854x480 is refused.
        val isHevc = codec.lowercase().let {
            it.contains("hevc") || it.contains("h265") || it.contains("h.265")
        }
        // ULTRA_LOW + HEVC + 超过 640×360 → 禁止软解
        return !(isHevc && (height > 360 || width > 640))
    }
}
