/*
 * Chooses which playback engine (IJK, MEDIA3 or MAO) should play a media spec, plus an optional
 * backup engine and a reason string that collects "+" suffixes as later steps change the choice.
 * select runs the steps in a fixed order. It turns a forced IJK into AUTO when the IJK native
 * library is missing, looks up a strategy-cache entry by host, codec and size, and filters it
 * through evaluateCache. selectInternal then applies ordered rules where the first match wins,
 * applyAllowedEngines narrows the result to the whitelist, and guardIjkUnavailable removes IJK
 * last. Two pieces of shared state feed every step: the device tier, cached once per process, and
 * the test overrides that replace the native-library availability checks.
 */
package com.garlenex.player.engine

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.util.Log

import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.StrategyCache
import com.garlenex.player.engine.mao.MaoPlayerNative
import com.garlenex.player.internal.IjkBridge
import com.garlenex.player.spec.GarlenexMediaSpec

import java.util.Locale

/**
 * 引擎选择器 - 结合策略缓存、设备档次与白名单选择播放内核，并做不可用降级
 */
object EngineSelector {

    private const val TAG = "EngineSelector"

    /**
     * 设备档次
     */
    enum class DeviceTier { LOW, MID, HIGH }

    // 进程内只判定一次设备档次
    @Volatile
    private var cachedTier: DeviceTier? = null

    // 测试可覆盖 IJK / MAO 原生库的可用性；null 表示按真实原生库判定
    @Volatile
    internal var ijkAvailabilityOverride: Boolean? = null

    /**
     * Only maoSupports reads this; when it is non-null it replaces the MaoPlayerNative check.
     */
    @Volatile
    internal var maoAvailabilityOverride: Boolean? = null

    // 直播协议优先走 IJK
    private val IJK_ONLY_PROTOCOLS = listOf("rtmp://", "rtsp://")
    // 优先走 IJK 的文件格式
    private val IJK_ONLY_EXTENSIONS = listOf(".flv")
    // 自研格式优先走 IJK
    private val ZQMF_SCHEMES = listOf("zqmf://", "zqmfs://")

    /**
     * cachedCodecMode stays -1 unless the choice came from a cache hit; select sets preferred to
     * the engine the caller asked for, even when it ran as AUTO.
     */
    data class EngineChoice(
        val primary: EngineType,
        val fallback: EngineType?,
        val reason: String,
        val cachedCodecMode: Int = -1,
        val preferred: EngineType = EngineType.AUTO,
        val cacheNote: String = "",
    )

    /**
     * 策略缓存评估结果。
     * [usable] 是通过新鲜度校验后可直接采用的策略（过期/无可用缓存为 null），
     * [note] 是排障用短注释。
     */
    data class CacheLookup(
        val usable: StrategyCache.Strategy?,
        val note: String,
    )

    /**
     * 评估策略缓存 —— "这条 URL 是否命中缓存 / 为什么没命中"。
     *
     * - 无缓存 → note=no_cache；非 AUTO 偏好 → note=skipped_forced；无条目 → note=miss
     * - IJK 条目且 note=primary，或 IJK 条目但本机无 IJK native → 丢弃，note=ignored_ijk_*
     * - 命中且仍新鲜 → usable=strategy, note=hit
     * - 命中但过期 → usable=null, note=expired / expired_legacy_no_timestamp
     */
    internal fun evaluateCache(
        preferredEngine: EngineType,
        hasCacheEntry: Boolean,
        usable: StrategyCache.Strategy?,
        nowMs: Long,
        ijkAvailable: Boolean = true,
    ): CacheLookup = when {
        // The checks run in order, so a missing cache wins over a forced engine: forced MEDIA3
        // with no cache gives no_cache, and with a cache it gives skipped_forced.
        !hasCacheEntry -> CacheLookup(null, "no_cache")
        preferredEngine != EngineType.AUTO -> CacheLookup(null, "skipped_forced")
        usable == null -> CacheLookup(null, "miss")
        else -> {
            val engName = usable.engineType.name
            when {
                // An IJK entry noted "primary" is discarded before freshness is checked, so even a
                // fresh one never counts as a hit.
                usable.engineType == EngineType.IJK && usable.note == "primary" ->
                    CacheLookup(null, "ignored_ijk_selector_choice(savedAtMs=${usable.savedAtMs})")
                usable.engineType == EngineType.IJK && !ijkAvailable ->
                    CacheLookup(null, "ignored_ijk_unavailable(savedAtMs=${usable.savedAtMs},why=${usable.note})")
                // StrategyCache.isUsable decides freshness. ageMin uses integer division, so an
                // entry saved 150000 ms ago reports ageMin=2. An entry with no timestamp can still
                // be a hit if isUsable accepts it.
                StrategyCache.isUsable(usable, nowMs) -> {
                    val age = if (usable.savedAtMs > 0L)
                        "savedAtMs=${usable.savedAtMs},ageMin=${(nowMs - usable.savedAtMs) / 60_000L},why=${usable.note}"
                    else "savedAtMs=legacy"
                    CacheLookup(usable, "hit(engine=$engName,$age)")
                }
                // This branch is reached only when isUsable rejected the entry, so it splits stale
                // entries into those with no timestamp and those that are simply too old.
                usable.savedAtMs <= 0L ->
                    CacheLookup(null, "expired_legacy_no_timestamp(engine=$engName)")
                else ->
                    CacheLookup(
                        null,
                        "expired(engine=$engName,savedAtMs=${usable.savedAtMs}," +
                            "ageMin=${(nowMs - usable.savedAtMs) / 60_000L},why=${usable.note})",
                    )
            }
        }
    }

    // 白名单收口：primary 不在白名单时按 MEDIA3 → IJK → MAO 的顺序替换，fallback 也须在白名单内
    internal fun applyAllowedEngines(
        choice: EngineChoice,
        allowed: Set<EngineType>,
        ijkAvailable: Boolean = ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable(),
    ): EngineChoice {
        // AUTO is removed first, so a whitelist holding only AUTO counts as empty and means no
        // restriction.
        val cleaned = allowed - EngineType.AUTO
        if (cleaned.isEmpty()) return choice
        // 1) 当前 primary 已在白名单内：保持，仅剔除不在白名单内的 fallback
        if (cleaned.contains(choice.primary)) {
            val newFallback = choice.fallback?.takeIf { cleaned.contains(it) }
            // The same instance is returned when the fallback already passes.
            return if (newFallback == choice.fallback) choice else choice.copy(fallback = newFallback)
        }
        // 2) primary 被白名单拒绝：按偏好顺位找第一个在白名单内的引擎，跳过不可用的 IJK
        val replaced = listOf(EngineType.MEDIA3, EngineType.IJK, EngineType.MAO).firstOrNull {
            // The candidates are tried in the order MEDIA3, IJK, MAO. For example, with primary
            // MEDIA3, allowed {IJK, MAO} and no IJK native, MAO is picked, and its MEDIA3 fallback
            // is dropped because MEDIA3 is not allowed.
            cleaned.contains(it) && !(it == EngineType.IJK && !ijkAvailable)
        } ?: run {
            // 3) 白名单内没有可用引擎：保持原 primary，并打 warn 标记
            Log.w(TAG, "whitelist_ijk_unavailable: 白名单 $cleaned 里没有可用内核（IJK native 不在），保留 ${choice.primary}")
            // This is a non-local return out of applyAllowedEngines. It keeps the rejected
            // primary, and guardIjkUnavailable may still change it afterwards.
            return choice.copy(reason = choice.reason + "+whitelist_ijk_unavailable")
        }
        // 4) fallback 取替换引擎的可用备选，且须在白名单内
        val newFallback = getAvailableFallbackEngine(replaced)?.takeIf { cleaned.contains(it) && it != replaced }
        // The cache codec mode, the caller's preference and the cache note carry over unchanged.
        return EngineChoice(
            primary = replaced,
            fallback = newFallback,
            reason = choice.reason + "+whitelist_${replaced.name.lowercase()}",
            cachedCodecMode = choice.cachedCodecMode,
            preferred = choice.preferred,
            cacheNote = choice.cacheNote,
        )
    }

    // 软解只由 IJK 提供：需 IJK 可用且白名单为空或包含 IJK
    fun canForceSoftwareDecode(
        allowedEngines: Set<EngineType> = ConfigManager.config.allowedEngines,
        ijkAvailable: Boolean = ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable(),
    ): Boolean {
        if (!ijkAvailable) return false
        // For example, {MEDIA3} gives false, while {AUTO} or an empty set gives true.
        val cleaned = allowedEngines - EngineType.AUTO
        return cleaned.isEmpty() || cleaned.contains(EngineType.IJK)
    }

    /**
     * 选择引擎：强制 IJK 但不可用时先降为 AUTO → 校验策略缓存 → 选引擎 → 白名单收口 → IJK 不可用兜底。
     */
    fun select(
        context: Context,
        spec: GarlenexMediaSpec,
        cache: StrategyCache? = null,
        preferredEngine: EngineType = EngineType.AUTO,
        allowedEngines: Set<EngineType> = ConfigManager.config.allowedEngines,
    ): EngineChoice {
        // IJK availability is read separately here, again for evaluateCache, again in
        // selectInternal and once more in the guard, and the override replaces each of these
        // reads.
        val forcedIjkUnavailable = preferredEngine == EngineType.IJK &&
            !(ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable())
        val effectivePreferred = if (forcedIjkUnavailable) EngineType.AUTO else preferredEngine
        if (forcedIjkUnavailable) {
            Log.w("EngineSelector", "engine_fallback reason=ijk_unavailable from=IJK " +
                "forced_ijk_unavailable: IJK native 不可用，按 AUTO 选内核（MAO 能播先 MAO，否则 MEDIA3）")
        }
        // The cache is consulted only when the effective preference is AUTO, so a forced IJK that
        // was turned into AUTO still gets a cache lookup.
        val strategy = if (cache != null && effectivePreferred == EngineType.AUTO) {
            // A URL without a host looks up its strategy under the shared key "unknown".
            val host = Uri.parse(spec.url).host
            cache.getStrategy(host ?: "unknown", spec.vCodec, spec.width, spec.height)
        } else null

        // hasCacheEntry here only means that a cache object was supplied; a missing entry shows up
        // as strategy == null, which gives "miss".
        val cacheLookup = evaluateCache(effectivePreferred, cache != null, strategy, System.currentTimeMillis(),
            ijkAvailable = ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable())
        val usableStrategy = cacheLookup.usable

        val decided = selectInternal(context, spec, usableStrategy, effectivePreferred)
        // 强制不可用标记叠加到 reason，早于白名单收口
        val choiceForReason = if (forcedIjkUnavailable) {
            // The suffix is added before the whitelist step, so that step's own suffix comes after
            // it.
            decided.copy(reason = decided.reason + "+forced_ijk_unavailable")
        } else decided
        // preferred is set to the engine the caller requested, not the effective one, and the
        // cache note is attached before the whitelist check.
        val selected = applyAllowedEngines(
            choiceForReason.copy(
                preferred = preferredEngine,
                cacheNote = cacheLookup.note,
            ),
            allowedEngines
        )
        // 末端兜底：IJK native 不可用时把 IJK 从主引擎/备用中拉掉
        return guardIjkUnavailable(selected)
    }

    /**
     * The rules run in priority order and the first match returns: cache hit, 4K protection,
     * forced engine, ZQMF, live protocols, FLV, DRM, MAO support, then the MEDIA3 default.
     */
    private fun selectInternal(
        context: Context,
        spec: GarlenexMediaSpec,
        usableStrategy: StrategyCache.Strategy?,
        effectivePreferred: EngineType,
    ): EngineChoice {
        val url = spec.url
        val lowerUrl = url.lowercase(Locale.ROOT)
        val deviceTier = getDeviceTier(context)
        val ijkAvailable = ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable()

        // AUTO 且有可用缓存策略：直接采用缓存的引擎与解码模式
        if (effectivePreferred == EngineType.AUTO && usableStrategy != null) {
            // The cached engine and codec mode are used as-is, but the fallback is worked out
            // again for the current IJK availability.
            return EngineChoice(usableStrategy.engineType, getAvailableFallbackEngine(usableStrategy.engineType),
                "hit_strategy_cache", usableStrategy.codecMode)
        }

        // 4K 保护：非高端机上 4K 源优先 IJK，IJK 不可用时依次 MAO、MEDIA3
        if (effectivePreferred == EngineType.AUTO && (spec.width >= 3840 || spec.height >= 2160) &&
            deviceTier != DeviceTier.HIGH
        ) {
            // Only AUTO on non-HIGH devices gets here, and either dimension is enough, so a
            // 3840x1600 source counts as 4K.
            if (ijkAvailable) {
                return EngineChoice(EngineType.IJK, EngineType.MEDIA3, "high_res_protection")
            }
            if (maoSupports(spec)) {
                return EngineChoice(EngineType.MAO, EngineType.MEDIA3, "high_res_protection_ijk_unavailable_mao")
            }
            return EngineChoice(EngineType.MEDIA3, null, "high_res_protection_ijk_unavailable")
        }

        // 用户显式强选的引擎
        if (effectivePreferred == EngineType.IJK) return EngineChoice(EngineType.IJK, null, "user_forced_ijk")
        // Forced engines come with no fallback. Forced IJK reaches this point only when IJK was
        // available in select, and forced MAO does not check maoSupports.
        if (effectivePreferred == EngineType.MEDIA3) return EngineChoice(EngineType.MEDIA3, null, "user_forced_media3")
        if (effectivePreferred == EngineType.MAO) return EngineChoice(EngineType.MAO, null, "user_forced_mao_preview")

        // 自研 ZQMF 格式在 IJK 可用时走 IJK
        if (ZQMF_SCHEMES.any { lowerUrl.startsWith(it) } && ijkAvailable) {
            // ZQMF sources fall through to the later rules when IJK is missing.
            return EngineChoice(EngineType.IJK, EngineType.MEDIA3, "zqmf_source")
        }

        // 协议/格式锁定到 IJK，仅在 IJK 可用时生效
        if (IJK_ONLY_PROTOCOLS.any { lowerUrl.startsWith(it) } && ijkAvailable) return EngineChoice(EngineType.IJK, EngineType.MEDIA3, "rtmp_protocol")
        // The match uses the lower-case URL with the query and fragment removed, so ".FLV" or a
        // "#fragment" after the extension still matches.
        if (IJK_ONLY_EXTENSIONS.any { lowerUrl.substringBefore("?").substringBefore("#").endsWith(it) } && ijkAvailable) return EngineChoice(EngineType.IJK, EngineType.MEDIA3, "flv_format")

        // DRM 内容走 MEDIA3
        if (spec.drmToken != null) return EngineChoice(EngineType.MEDIA3, if (ijkAvailable) EngineType.IJK else null, "drm_content")

        // MAO 能播时默认走 MAO
        if (maoSupports(spec)) {
            // The device tier only changes the reason label; MAO and its MEDIA3 backup are chosen
            // either way.
            val reason = if (deviceTier == DeviceTier.LOW) "low_end_mao" else "mao_default"
            return EngineChoice(EngineType.MAO, EngineType.MEDIA3, reason)
        }

        // 默认：MEDIA3 主 + IJK 备
        return EngineChoice(EngineType.MEDIA3, if (ijkAvailable) EngineType.IJK else null, "fastest_ttff_choice")
    }

    // 按内存（MB）与核数定档：低端保护判为低档则 LOW；>=7.5GB 且 >=8 核为 HIGH；其余 MID
    internal fun classifyTier(totalMemMb: Long, cores: Int): DeviceTier {
        // Both LOW and ULTRA_LOW from LowEndDeviceProtector become LOW here; every other tier is
        // split by memory and core count.
        val tier = LowEndDeviceProtector.classifyTier(totalMemMb, cores)
        if (tier != LowEndDeviceProtector.DeviceTier.LOW && tier != LowEndDeviceProtector.DeviceTier.ULTRA_LOW) {
            // The 7.5 GB threshold means 7680 MB: 8192 MB with 8 cores gives HIGH, but 7500 MB or
            // 6 cores gives MID.
            if (totalMemMb / 1024.0 >= 7.5 && cores >= 8) {
                return DeviceTier.HIGH
            }
            return DeviceTier.MID
        }
        return DeviceTier.LOW
    }

    /**
     * Only an IJK fallback is filtered out when IJK is unavailable; a MEDIA3 fallback is always
     * returned.
     */
    fun getAvailableFallbackEngine(current: EngineType): EngineType? {
        val fallback = getFallbackEngine(current)
        if (fallback == EngineType.IJK && !(ijkAvailabilityOverride ?: IjkBridge.isNativeAvailable())) {
            return null
        }
        return fallback
    }

    /** 设备档次判定，首次结果在进程内缓存。 */
    fun getDeviceTier(context: Context): DeviceTier {
        // After the first result is stored, the context is no longer read. Concurrent first calls
        // may each compute and store a tier.
        cachedTier?.let { return it }
        // If the service lookup fails, MemoryInfo keeps its default totalMem, so the device is
        // classified with 0 MB.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am?.getMemoryInfo(mi)
        // totalMem is in bytes; dividing by 1024 twice gives whole megabytes.
        val mem = (mi.totalMem / 1024 / 1024)
        return classifyTier(mem, Runtime.getRuntime().availableProcessors()).also { cachedTier = it }
    }

    /**
     * AUTO and MEDIA3 map to IJK, while MAO and IJK map to MEDIA3.
     */
    fun getFallbackEngine(current: EngineType): EngineType = when (current) {
        EngineType.MAO -> EngineType.MEDIA3
        EngineType.IJK -> EngineType.MEDIA3
        EngineType.MEDIA3 -> EngineType.IJK
        EngineType.AUTO -> EngineType.IJK
    }

    // IJK native 不可用时：主引擎为 IJK 则改为 MEDIA3，并清空 fallback
    internal fun guardIjkUnavailable(choice: EngineChoice): EngineChoice {
        // Availability is checked only when IJK appears in the choice, which avoids the native
        // check otherwise.
        if (choice.primary == EngineType.IJK || choice.fallback == EngineType.IJK) {
            val ijkAvailable = ijkAvailabilityOverride
                ?: runCatching { IjkBridge.isNativeAvailable() }.getOrDefault(false)
            if (!ijkAvailable) {
                runCatching {
                    Log.w(TAG, "engine_fallback reason=ijk_unavailable primary=${choice.primary.name} " +
                        "fallback=${choice.fallback?.name} via=${choice.reason}")
                }
                // When IJK is the primary, MEDIA3 takes its place with no backup. When IJK is only
                // the fallback, the fallback is cleared and the reason stays the same.
                return if (choice.primary == EngineType.IJK) {
                    choice.copy(
                        primary = EngineType.MEDIA3,
                        fallback = null,
                        reason = choice.reason + "+ijk_unavailable_media3",
                    )
                } else {
                    choice.copy(fallback = null)
                }
            }
        }
        return choice
    }

    /** MAO 是否能播该源：原生库可用、无 DRM，且 codec 未声明或为 H.264/H.265。 */
    fun maoSupports(spec: GarlenexMediaSpec): Boolean {
        // Without the native library, MAO is never reported as supported.
        if (!(maoAvailabilityOverride ?: MaoPlayerNative.isNativeAvailable())) return false
        if (spec.drmToken != null) return false
        // A null or blank codec counts as supported. The test matches substrings, so "avc1.64001f"
        // or "hev1" style strings containing "hevc" pass.
        val codec = spec.vCodec?.trim()?.lowercase(Locale.ROOT) ?: ""
        if (codec.isEmpty()) return true
        return codec.contains("h264") || codec.contains("avc") ||
            codec.contains("h265") || codec.contains("hevc")
    }

    // 用户强选且主引擎仍是被钉住的引擎时，用给定标签替换 reason
    internal fun relabelForced(choice: EngineChoice, pinned: EngineType, forcedReason: String?): EngineChoice {
        // Whitelist suffixes keep the "user_forced_" prefix, but a primary that was replaced no
        // longer equals pinned, so that reason is kept.
        if (forcedReason != null && forcedReason.isNotBlank() &&
            choice.reason.startsWith("user_forced_") && choice.primary == pinned
        ) {
            return choice.copy(reason = forcedReason)
        }
        return choice
    }
}
