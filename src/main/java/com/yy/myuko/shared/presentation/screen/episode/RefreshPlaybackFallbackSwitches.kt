/*
 * Pushes the playback fallback switches from the repository into process-wide player settings in
 * two passes. The cached values go first, so metered start quality is primed before any network
 * refresh. The refreshed values then overwrite the same fields. Only metered preload, metered
 * start height and the slow-peer pool flag are applied here; the other switches are only logged.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.GatewaySlowPeerTuning
import com.yy.myuko.shared.domain.playback.MeteredStartQuality
import com.yy.myuko.shared.domain.playback.PlaybackFallbackSwitchesRepository

/// 先按缓存值、再按刷新后的值更新播放容错开关，并记录当前开关状态。
internal suspend fun refreshPlaybackFallbackSwitches(
    repo: PlaybackFallbackSwitchesRepository,
    model: EpisodeViewModel,
) {
    // 先应用缓存值；无论成败都标记起播画质已就绪。
    try {
        repo.loadCached()
        val earlySwitches = repo.current()
        MeteredPreloadSaver.enabled = earlySwitches.preloadMeteredAddressOnly
        MeteredStartQuality.maxHeight = earlySwitches.meteredStartMaxHeight
    } finally {
        // Because this sits in finally, priming happens even when loading the cache throws; that
        // exception still propagates and the refresh below never runs.
        MeteredStartQuality.markPrimed()
    }
    // Refresh runs only after priming, so a slow refresh does not delay it; if refresh throws, the
    // function exits before anything is logged.
    repo.refresh()
    val switches = repo.current()
    MeteredPreloadSaver.enabled = switches.preloadMeteredAddressOnly
    MeteredStartQuality.maxHeight = switches.meteredStartMaxHeight
    // Booleans are logged as 1 or 0, and the three soft-decode heights are joined with slashes in
    // low/mid/high order.
    model.logger.i { "playback fallback switches: acquire_guard=${if (switches.acquireGuard) 1 else 0} midplay_line_switch=${if (switches.midPlayLineSwitch) 1 else 0} soft_decode_retry=${if (switches.softwareDecodeRetry) 1 else 0} soft_decode_max_height=${switches.softwareDecodeMaxHeightLow}/${switches.softwareDecodeMaxHeightMid}/${switches.softwareDecodeMaxHeightHigh} preload_swipe_direction_only=${if (switches.preloadSwipeDirectionOnly) 1 else 0} background_stop_preload=${if (switches.backgroundStopPreload) 1 else 0} gw_range_window_mib=${switches.gwRangeWindowMib} metered_autoplay_off=${if (switches.meteredAutoPlayOff) 1 else 0}" }
    GatewaySlowPeerTuning.dedicatedPoolEnabled = switches.gwSlowPeerPool
    model.logger.i { "gateway slow peer pool: enabled=${if (switches.gwSlowPeerPool) 1 else 0}" }
}
