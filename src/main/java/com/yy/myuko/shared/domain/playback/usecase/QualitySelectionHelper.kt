/*
 * Picks the index of the starting quality option in a resolved option list by walking a fixed
 * priority chain: an exact option, then a throughput-based auto pick, then the stored preference
 * with legacy-label mapping and step-down, then the tenant default, then the first unlocked
 * option. Callers gather inputs first: autoQualityStart snapshots the cap rank and throughput,
 * getPreferredQuality and tenantDefaultQuality supply the preference and tenant quality, and
 * meteredStartCap supplies the metered cap, all of which feed selectQualityIndex. When
 * skipTooHeavy is set, decodeCapability filters out options that are too heavy to decode. The
 * metered cap is applied only on the tenant and fallback paths, and companion helpers classify
 * auto mode and label where the start quality came from.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.shared.domain.playback.AutoQualityBitrate
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.MeteredStartQuality
import com.yy.myuko.shared.domain.playback.PlayerConfigRepository
import com.yy.myuko.shared.domain.playback.PlayerDefaultQualityRepository
import com.yy.myuko.shared.domain.playback.isTooHeavy
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 起播画质档位预选：按指定档、自动选画质、偏好档、租户默认档等优先级决定起播档位 index。
 */
class QualitySelectionHelper(
    private val playerConfigRepository: PlayerConfigRepository,
    private val decodeCapability: DecodeCapability = DecodeCapability.unlimited,
    private val defaultQualityRepository: PlayerDefaultQualityRepository? = null,
    /** 自动选画质配置（档 B）；null 视为关闭 */
    private val autoQualityConfigRepository: AutoQualityConfigRepository? = null,
    /** 加权近期吞吐读取（bps）；读取失败或非正值视为无样本。 */
    private val recentThroughputBps: () -> Long? = { null },
) {
    /** 自动换档回退档位 index。 */
    fun autoExchangeFallbackIndex(options: List<ResolvedQualityOption>, index: Int): Int? =
        AutoQualityExchangeFallback.fallbackIndex(options, index, decodeCapability)

    /** 自动选画质开关是否开启；无配置仓视为关闭。 */
    fun autoQualityEnabled(): Boolean = autoQualityConfigRepository?.current()?.enabled == true

    /** 同集重新兑换免费开关；无配置仓视为关闭。 */
    fun sameEpisodeReexchangeFree(): Boolean =
        autoQualityConfigRepository?.current()?.sameEpisodeReexchangeFree == true

    /**
     * 自动选画质决策（档 B）：候选为未锁、rank>0 的档（按需跳过过重档）；在 capRank 以内取满足
     * 「估算码率×1.2 ≤ 近期吞吐」的最高档，都不满足则取 capRank 以内最低档；capRank 以内无候选时
     * 取全体候选最低档。无吞吐样本或无候选返回 null。
     */
    fun autoQualityIndex(
        options: List<ResolvedQualityOption>,
        start: AutoQualityStart,
        skipTooHeavy: Boolean,
    ): Int? {
        // A missing or non-positive throughput counts as no sample, so this returns null and
        // selectQualityIndex falls through to its next rule.
        val throughput = start.smoothedThroughputBps?.takeIf { it > 0 } ?: return null
        val rankOf = { i: Int -> options[i].quality.rank }
        // Candidates exclude VIP-locked options and options with rank 0 or less, which are treated
        // as unranked.
        val candidates = options.indices.filter { i ->
            val q = options[i].quality
            !q.isVipOnly && q.rank > 0 && (!skipTooHeavy || !decodeCapability.isTooHeavy(q))
        }
        if (candidates.isEmpty()) return null
        val capped = candidates.filter { rankOf(it) <= start.capRank }
        // If no candidate is within the cap, the lowest candidate overall is taken; for example,
        // with a cap of 720 and only 1080 and 2160 options, the 1080 index is returned.
        if (capped.isEmpty()) return candidates.minByOrNull(rankOf)
        // This needs 20% headroom: with 5,000,000 bps throughput, an estimate of 4,000,000 passes
        // (4.8M ≤ 5M) and one of 4,500,000 fails (5.4M). If nothing passes, the lowest capped rank
        // is used.
        return capped.filter { i ->
            AutoQualityBitrate.estimateBps(rankOf(i)) * 1.2 <= throughput
        }.maxByOrNull(rankOf) ?: capped.minByOrNull(rankOf)
    }

    /** 加载配置并采集本次起播的自动选档参数；未配置时上限按 1080。 */
    fun autoQualityStart(): AutoQualityStart = AutoQualityStart(
        capRank = autoQualityConfigRepository?.current()?.capRank ?: 1080,
        smoothedThroughputBps = runCatching { recentThroughputBps() }.getOrNull()?.takeIf { it > 0 },
    )

    /** 计费网起播档上限（档位 rank）；null 表示不钳。 */
    fun meteredStartCap(): Int? = MeteredStartQuality.cap()

    /**
     * 偏好档（含旧标签映射）在清单中未锁但解码过重、且实际选中档与之不同时，返回被跳过的偏好档；否则 null。
     */
    fun tooHeavyPreferenceSkipped(
        options: List<ResolvedQualityOption>,
        requestedQuality: VideoQuality?,
        selectedIndex: Int,
    ): VideoQuality? {
        // Without a requested preference there is nothing to report as skipped.
        val quality = requestedQuality ?: return null
        val mapped = VideoQuality.legacyLabelToCode(quality.code)
        // A match is found by the preference's own code or its legacy-label mapping, and locked
        // options are ignored; a preference missing from the list yields null.
        val option = options.firstOrNull {
            !it.quality.isVipOnly &&
                (it.quality.sameCodeAs(quality) || (mapped != null && it.quality.sameCodeAs(mapped)))
        } ?: return null
        if (!decodeCapability.isTooHeavy(option.quality)) return null
        // The preference is reported only when the selected option has a different code; an
        // out-of-range selectedIndex gives null through getOrNull, so nothing is reported.
        return if (options.getOrNull(selectedIndex)?.quality?.sameCodeAs(option.quality) == false) option.quality else null
    }

    /**
     * 决定起播的目标画质档位 index。优先级：
     *  - exactOption 同码且未锁的档
     *  - 自动选画质（autoQuality 非空且有结果）
     *  - 偏好档 quality（AUTO 除外）及其旧标签映射，不可用时降到不高于其 rank 的最高可用档
     *  - 无偏好时按租户默认画质
     *  - 首个未锁档；全部带锁取 0，空清单返回 -1
     */
    fun selectQualityIndex(
        options: List<ResolvedQualityOption>,
        quality: VideoQuality?,
        exactOption: ResolvedQualityOption?,
        skipTooHeavy: Boolean = false,
        tenantQuality: VideoQuality? = null,
        autoQuality: AutoQualityStart? = null,
        meteredCap: Int? = null,
    ): Int {
        // The exact option wins only if an unlocked option with the same code exists; a match that
        // is only locked falls through.
        exactOption?.let { exact ->
            val idx = options.indexOfFirst { it.quality.sameCodeAs(exact.quality) && !it.quality.isVipOnly }
            if (idx >= 0) return idx
        }

        // 自动选画质（档 B）：无吞吐样本（冷启动）时 autoQualityIndex 返回 null，走后续默认链。
        if (autoQuality != null) {
            // The metered cap is not applied to the auto pick, which is bounded only by capRank.
            autoQualityIndex(options, autoQuality, skipTooHeavy)?.let { return it }
        }

        // An AUTO preference becomes null below and skips preference matching, but because quality
        // is non-null it also skips the tenant branch and ends at the fallback.
        if (quality != null) {
            // AUTO 偏好不当具体档位匹配
            val requestedQuality = quality.takeUnless { isAutoPreference(it) }
            if (requestedQuality != null) {
                // When skipTooHeavy is false, every quality passes this check.
                val tooHeavy: (VideoQuality) -> Boolean =
                    if (skipTooHeavy) { q -> decodeCapability.isTooHeavy(q) } else { _ -> false }
                // A too-heavy preference skips direct matching and goes straight to the step-down.
                if (!tooHeavy(requestedQuality)) {
                    val idx = options.indexOfFirst { it.quality.sameCodeAs(requestedQuality) && !it.quality.isVipOnly }
                    if (idx >= 0) return idx
                    // 旧标签值映射到同档再匹配一次
                    VideoQuality.legacyLabelToCode(requestedQuality.code)?.let { mapped ->
                        options.indexOfFirst {
                            // The legacy-mapped code is also checked for weight, since it may
                            // differ from the requested one.
                            it.quality.sameCodeAs(mapped) && !it.quality.isVipOnly && !tooHeavy(it.quality)
                        }.takeIf { it >= 0 }?.let { return it }
                    }
                }
                // 偏好档不可用/过重：降到不高于其 rank 的最高可用档
                run {
                    // The target rank comes from the preference, or from its legacy mapping when
                    // the preference has no positive rank. For example, a 1080 preference with
                    // unlocked 360, 720 and 2160 options lands on 720.
                    val targetRank = requestedQuality.rank.takeIf { it > 0 }
                        ?: VideoQuality.legacyLabelToCode(requestedQuality.code)?.rank?.takeIf { it > 0 }
                    if (targetRank != null) {
                        options.indices.filter {
                            val option = options[it].quality
                            // The range starting at 1 excludes unranked options.
                            !option.isVipOnly && option.rank in 1..targetRank && !tooHeavy(option)
                        }.maxByOrNull { options[it].quality.rank }?.let { return it }
                    }
                }
            }
        }

        // 无偏好时按租户默认画质：同档优先，其次不高于其 rank 的最高档，再次最低档；均经计费网上限钳。
        if (quality == null && tenantQuality != null && tenantQuality.rank > 0) {
            // The same candidate filter as autoQualityIndex, so locked, unranked and (optionally)
            // too-heavy options are never chosen here.
            val candidates = options.indices.filter { i ->
                val option = options[i].quality
                !option.isVipOnly && option.rank > 0 && (!skipTooHeavy || !decodeCapability.isTooHeavy(option))
            }

            val sameRankIdx = candidates.firstOrNull { options[it].quality.sameCodeAs(tenantQuality) }
            // Every tenant result passes through the metered clamp, which can lower it further.
            if (sameRankIdx != null) return capForMeteredStart(options, sameRankIdx, meteredCap, skipTooHeavy)

            val maxRank = candidates.filter { options[it].quality.rank <= tenantQuality.rank }
                .maxByOrNull { options[it].quality.rank }
            if (maxRank != null) return capForMeteredStart(options, maxRank, meteredCap, skipTooHeavy)

            // When every candidate ranks above the tenant default, the lowest one is used, which
            // the metered clamp may still keep.
            candidates.minByOrNull { options[it].quality.rank }
                ?.let { return capForMeteredStart(options, it, meteredCap, skipTooHeavy) }
        }

        // 兜底：首个未锁档；全部带锁取 0，空清单返回 -1。
        val firstFree = options.indexOfFirst { !it.quality.isVipOnly }
        // The first unlocked option is not checked for decode weight, only clamped.
        if (firstFree >= 0) return capForMeteredStart(options, firstFree, meteredCap, skipTooHeavy)
        // If every option is locked this returns 0; only an empty list returns -1, which callers
        // must handle.
        return if (options.isNotEmpty()) 0 else -1
    }

    /**
     * 计费网起播档上限钳：cap 有效且 index 指向高于 cap 的档时，降到「≤cap 最高可用档」；无可用档时保 index。
     */
    private fun capForMeteredStart(
        options: List<ResolvedQualityOption>,
        index: Int,
        meteredCap: Int?,
        skipTooHeavy: Boolean,
    ): Int {
        // A null or non-positive cap disables the clamp.
        if (meteredCap == null || meteredCap <= 0) return index
        if (options[index].quality.rank <= meteredCap) return index
        // This picks the highest unlocked option at or below the cap; for example, with a cap of
        // 720, an index pointing at 1080 and options 480 and 720, it returns the 720 index. If no
        // option qualifies, the original index is kept.
        return options.indices
            .filter { i ->
                val option = options[i].quality
                !option.isVipOnly && option.rank in 1..meteredCap &&
                    (!skipTooHeavy || !decodeCapability.isTooHeavy(option))
            }
            .maxByOrNull { options[it].quality.rank }
            ?: index
    }

    /** 返回与 requested 同码的首个档位 index（不跳过带锁档），无则 -1。 */
    fun selectQualityIndexExact(options: List<ResolvedQualityOption>, requested: VideoQuality): Int =
        options.indexOfFirst { opt -> opt.quality.sameCodeAs(requested) }

    /** 租户默认画质；无仓返回 null。 */
    fun tenantDefaultQuality(): VideoQuality? = defaultQualityRepository?.current()

    /** 租户画质配置是否已交付；无仓默认 ready。 */
    fun tenantDefaultQualityReady(): Boolean = defaultQualityRepository?.isReady() ?: true

    /** 读取持久化的画质偏好；AUTO 偏好在自动选画质关闭时视为无偏好。 */
    suspend fun getPreferredQuality(key: String?): VideoQuality? {
        // A failed read or a null stored code both mean no preference.
        val preferred = playerConfigRepository.getQuality(key)
            .map { code -> code?.let { VideoQuality(it) } }
            .getOrNull() ?: return null
        // Dropping AUTO when the switch is off lets the tenant default apply instead.
        if (isAutoPreference(preferred) && !autoQualityEnabled()) return null
        return preferred
    }

    companion object {
        /** 偏好为 AUTO，或无偏好、开关开启且无租户默认档时为自动模式。 */
        fun isAutoMode(quality: VideoQuality?, tenantQuality: VideoQuality?, autoEnabled: Boolean): Boolean {
            // An explicit AUTO preference means auto mode whether or not the switch is on.
            if (isAutoPreference(quality)) return true
            // Any concrete preference turns auto mode off.
            if (quality != null) return false
            if (!autoEnabled) return false
            // With no preference and the switch on, auto mode applies only when there is no tenant
            // default.
            return tenantQuality == null
        }

        /** 偏好码去空白后等于 "auto"（忽略大小写）。 */
        fun isAutoPreference(quality: VideoQuality?): Boolean =
            quality?.code?.trim()?.equals("auto", ignoreCase = true) == true

        /** 起播档来源标签。 */
        fun qualityStartSource(quality: VideoQuality?, explicit: Boolean, tenantQuality: VideoQuality?): String {
            // Label priority is explicit, then a concrete remembered preference, then a
            // positive-rank tenant default when there is no preference, otherwise "first".
            if (explicit) return "explicit"
            if (quality != null && !isAutoPreference(quality)) return "mem"
            // An AUTO preference is non-null, so it skips "tenant" and falls to "first".
            if (quality == null && (tenantQuality?.rank ?: 0) > 0) return "tenant"
            return "first"
        }

        /**
         * The auto decision counts as settled once there is a preference or an explicit request.
         */
        fun isAutoModeDecided(quality: VideoQuality?, explicit: Boolean): Boolean = quality != null || explicit
    }
}
