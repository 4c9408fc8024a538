/*
 * Describes one switchable playback source: its quality, URL, request headers, local or remote
 * origin, parse mode, trial flag and exchange data. isRemoteUrlExpiredAt tells callers whether a
 * remote link is near its expiry time. remotePlayableOrNull turns the entry into a player source.
 * As a side effect, it records the URL in UhdSourceRegistry with a 4K flag and a rank.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.UhdSourceRegistry
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.model.isUhdQuality
import com.yy.myuko.shared.domain.playback.model.parseQualityRank

/**
 * 播放器内一条可切换清晰度（含请求头、解析模式、试看与兑换信息）。
 */
data class QualityOptionUiModel(
    val quality: VideoQualityUi,
    val playUrl: String,
    val headers: Map<String, String>,
    val isLocal: Boolean,
    val localPartId: Long?,
    val urlExpiresAtEpochMs: Long?,
    val parseMode: ResolvedParseMode,
    val isTrial: Boolean,
    val exchangedAtEpochMs: Long?,
    val scriptFromExchange: Boolean?,
) {
    /**
     * 远程直链在 [nowEpochMs] 时是否已过期。给 [urlExpiresAtEpochMs] 留 [marginMs]（默认 5s）
     * 安全边际；本地条目、空 URL 或过期时刻未知（[urlExpiresAtEpochMs]=null）→ 不算过期。
     */
    fun isRemoteUrlExpiredAt(nowEpochMs: Long, marginMs: Long = 5_000L): Boolean {
        // An unknown expiry returns false before any other check. With exp 100_000 and the default
        // margin, now 95_000 counts as expired and now 94_999 does not.
        val exp = urlExpiresAtEpochMs ?: return false
        return !isLocal && playUrl.isNotBlank() && nowEpochMs >= exp - marginMs
    }

    /**
     * 可播条目 → [Playable.Remote]（含 header），并把其 URL 标记进 [UhdSourceRegistry]
     * （是否 4K 及清晰度档位）。
     *
     * [playUrl] 非空时返回，否则 null。
     */
    fun remotePlayableOrNull(): Playable.Remote? {
        if (playUrl.isBlank()) return null
        // The URL is marked in the registry on every call, including repeat calls for the same
        // entry. The 4K check uses both code and label, but the rank uses the code only.
        return Playable.Remote(playUrl, headers).also {
            UhdSourceRegistry.mark(
                it.url,
                isUhdQuality(quality.code, quality.label),
                parseQualityRank(quality.code),
            )
        }
    }
}
