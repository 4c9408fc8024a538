/*
 * Pure rules for automatic quality: sameEpisodeReexchangeFree yields the last argument of
 * canAutoSwitchTo, and levelOf wraps that answer into an AutoQualityLevel.
 */
package com.yy.myuko.shared.domain.playback

/**
 * 自动档能否切到某一档：本地档随时可切；远程档手里的直链未空、未过期（留 [EXPIRY_MARGIN_MS] 边际）时可切，
 * 否则要重新兑换，仅在同集重协商此刻免费时可切。
 */
object AutoQualitySwitchPolicy {
    /** 直链在过期时刻前这么久即视为过期（与 QualityOptionUiModel.isRemoteUrlExpiredAt 的默认边际相同）。 */
    private const val EXPIRY_MARGIN_MS = 5_000L

    /**
     * 同集重协商此刻是否免费：本集的一次免费重协商尚未用过、当前不在离线播放，且有已兑换出直链的远程档。
     */
    fun sameEpisodeReexchangeFree(
        sameEpisodeReexchangeUsed: Boolean,
        playingOffline: Boolean,
        hasRemotePlayUrl: Boolean,
    ): Boolean = !sameEpisodeReexchangeUsed && !playingOffline && hasRemotePlayUrl

    fun canAutoSwitchTo(
        playUrl: String,
        expiresAtEpochMs: Long?,
        isLocalSelection: Boolean,
        nowEpochMs: Long,
        sameEpisodeReexchangeFreeNow: Boolean,
    ): Boolean {
        // A local source needs no URL, so it is always switchable.
        if (isLocalSelection) return true
        // Usable only if non-blank and not within 5 s of expiry: expiring at 100,000 ms, it is
        // usable at 94,999 and not at 95,000; no expiry means no limit.
        val urlUsable = playUrl.isNotBlank() &&
            (expiresAtEpochMs == null || nowEpochMs < expiresAtEpochMs - EXPIRY_MARGIN_MS)
        // An unusable URL still qualifies while a free re-exchange is open.
        return urlUsable || sameEpisodeReexchangeFreeNow
    }

    /** 档位表中的一档：是否可切由 [canAutoSwitchTo] 判定。 */
    fun levelOf(
        code: String,
        rank: Int,
        playUrl: String,
        expiresAtEpochMs: Long?,
        isLocal: Boolean,
        nowEpochMs: Long,
        sameEpisodeReexchangeFreeNow: Boolean,
    ): AutoQualityLevel = AutoQualityLevel(
        code = code,
        rank = rank,
        switchable = canAutoSwitchTo(playUrl, expiresAtEpochMs, isLocal, nowEpochMs, sameEpisodeReexchangeFreeNow),
    )
}
