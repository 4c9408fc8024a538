/*
 * Bundles one link resolution's selectable lines, the selected index and the playable being
 * played. Construction pushes per-line metadata into the UHD, P2P and media-cache registries keyed
 * by play URL, so every instance, including data-class copies, registers again. The selected index
 * is never range-checked. If it is out of range, the selected-option lookups give null: the
 * selected UHD marks are skipped, the current URL gets null P2P and cache values, and isTrial and
 * isUrlExpiredAt return false.
 */
package com.yy.myuko.shared.domain.playback.model

import com.yy.myuko.feature.videoplayer.player.P2pRoomRegistry
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.UhdSourceRegistry
import com.yy.myuko.feature.videoplayer.player.isOnline
import com.yy.myuko.feature.videoplayer.player.remoteOrFallback
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * 一次链接解析产出的完整播放源包：
 *  - [qualityOptions]：全部可切换线路
 *  - [selectedQualityIndex]：当前选中的线路
 *  - [currentPlayable]：当前播放的字节源
 *  - [skippedTooHeavyPreference]：因过重被跳过的偏好画质，否则 null
 */
data class ResolvedPlaySource(
    val qualityOptions: List<ResolvedQualityOption>,
    val selectedQualityIndex: Int,
    val currentPlayable: Playable,
    val skippedTooHeavyPreference: VideoQuality? = null,
    /** 本地缓存记录已失效（stale）。 */
    val staleLocalCache: Boolean = false,
    /** 本次是否为默认自动选档。 */
    val autoQuality: Boolean = false,
    /** 本次自动/偏好选档是否已确定。 */
    val autoQualityDecided: Boolean = true,
    /** 起播画质的来源；null 表示未知。 */
    val qualityStartSource: String? = null,
    /** 计费提示；null = 无计费语义。 */
    val charge: ResolveChargeInfo? = null,
    /** 画质切换时的交换回退信息；不需要时为 null。 */
    val exchangeFallback: QualityExchangeFallback? = null,
    /** 源是否来自预取。 */
    val fromPrefetch: Boolean = false,
) {
    init {
        // 把各线路登记到超高清、P2P 与媒体缓存范围注册表。
        qualityOptions.forEach { it.markUhdSource() }
        // This registers the playing source under its own key, which may differ from the option
        // URLs marked above.
        qualityOptions.getOrNull(selectedQualityIndex)?.let { selected ->
            UhdSourceRegistry.mark(currentPlayable.uhdRegistryKey(), selected.quality.isUhd(), selected.quality.rank)
        }
        qualityOptions.forEach { option ->
            if (option.quality.isUhd()) {
                // A UHD line is marked as having no lower quality only when no lower non-VIP line
                // exists.
                val hasLowerNonVip = qualityOptions.hasLowerNonVipThan(option.quality.rank)
                // Lines with a blank URL are skipped, so they do not register under a shared blank
                // key.
                if (option.playUrl.isNotBlank()) {
                    UhdSourceRegistry.markNoLowerQuality(option.playUrl, !hasLowerNonVip)
                }
            }
        }
        // The current source is flagged only if the selected line is UHD and has no lower non-VIP
        // line; otherwise it is explicitly marked false.
        qualityOptions.getOrNull(selectedQualityIndex)?.let { selected ->
            UhdSourceRegistry.markNoLowerQuality(
                currentPlayable.uhdRegistryKey(),
                selected.quality.isUhd() && !qualityOptions.hasLowerNonVipThan(selected.quality.rank),
            )
        }
        // Local-source lines are not registered by URL; a remote current playable is then marked
        // with the selected line's p2pKey.
        qualityOptions.forEach { option ->
            if (option.localSource == null) {
                P2pRoomRegistry.mark(option.playUrl, option.p2pKey)
            }
        }
        (currentPlayable as? Playable.Remote)?.let { remote ->
            P2pRoomRegistry.mark(remote.url, qualityOptions.getOrNull(selectedQualityIndex)?.p2pKey)
        }
        qualityOptions.forEach { option ->
            if (option.localSource == null) {
                MediaCacheScopeRegistry.mark(option.playUrl, option.cacheScope)
            }
        }
        // Unlike the P2P step, which only takes a direct Playable.Remote, this uses
        // remoteOrFallback to pick the URL that gets the selected cache scope.
        remoteOrFallback(currentPlayable)?.let { remote ->
            MediaCacheScopeRegistry.mark(remote.url, qualityOptions.getOrNull(selectedQualityIndex)?.cacheScope)
        }
    }

    /**
     * 当前起播的是否为试看源（仅在线源）。
     */
    fun isTrial(): Boolean {
        // Offline sources are never a trial, even when the selected option carries the trial flag.
        if (!isOnline(currentPlayable)) return false
        return qualityOptions.getOrNull(selectedQualityIndex)?.isTrial == true
    }

    /**
     * 当前远程源的链接是否已到期（>= 过期时间 - [marginMs]）。
     * [nowEpochMs] 与过期时间同基（epoch 毫秒）。
     *
     * 非 Remote 源恒 false。
     */
    fun isUrlExpiredAt(
        nowEpochMs: Long,
        marginMs: Long = 5_000L,
    ): Boolean {
        if (currentPlayable !is Playable.Remote) return false
        val expiresAt = qualityOptions.getOrNull(selectedQualityIndex)?.urlExpiresAtEpochMs
            ?: return false
        // For example, with expiry 100_000 and the default margin, the link counts as expired from
        // 95_000; a missing expiry never expires.
        return nowEpochMs >= expiresAt - marginMs
    }

    companion object {
        /**
         * A TTL of zero or less yields null, meaning no deadline; for example, now 1_000_000 with
         * a TTL of 300 gives 1_300_000.
         */
        fun urlExpiryDeadlineMs(nowEpochMs: Long, ttlSeconds: Long): Long? =
            if (ttlSeconds <= 0L) null
            else nowEpochMs + ttlSeconds.toDuration(DurationUnit.SECONDS).inWholeMilliseconds
    }
}
