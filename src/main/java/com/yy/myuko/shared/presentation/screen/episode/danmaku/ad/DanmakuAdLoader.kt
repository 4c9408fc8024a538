/*
 * Holds per-episode ad state. loadOnce skips a key it has already seen, resets the playout and the
 * flow to Off, then runs resolve on the calling thread and hands the result to both. A throw from
 * resolve is logged and the Off state stays.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

import com.yy.myuko.core.platform.logger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 每话只解析一次：[resolve] 得到本话的广告品，填进 [episode] 并交给 [playout]。
 * 解析抛错时保持 [DanmakuAdEpisode.Off]，零广告。
 */
class DanmakuAdLoader {
    private val _episode = MutableStateFlow(DanmakuAdEpisode.Off)
    val episode: StateFlow<DanmakuAdEpisode> = _episode.asStateFlow()

    val playout: DanmakuAdPlayout = DanmakuAdPlayout()

    /** 已请求过的话键（videoId|episodeKey）——同话不重复解析；换话才重新解析。 */
    private var requestedKey: String? = null

    /**
     * @param resolve 解析出本话的广告品。
     */
    fun loadOnce(
        episodeKey: String,
        videoId: String,
        resolve: () -> DanmakuAdEpisode,
    ) {
        // For example, videoId "v1" and episodeKey "e3" give "v1|e3".
        val key = "$videoId|$episodeKey"
        if (requestedKey == key) return
        // The key is stored before resolve runs, so a failed resolve is not retried for the same
        // episode.
        requestedKey = key
        // 先复位——换话后不留上一话的广告
        playout.reset(DanmakuAdEpisode.Off)
        _episode.value = DanmakuAdEpisode.Off
        runCatching { resolve() }
            .onSuccess { episode ->
                playout.reset(episode)
                _episode.value = episode
                // A closed switch is published silently, with no log line.
                if (episode.switch.opened) {
                    log.i {
                        "dm_ad: opened style=${episode.switch.style.wire} " +
                                "showWhenOff=${episode.switch.showWhenDanmakuOff} ads=${episode.ads.size}"
                    }
                }
            }
            .onFailure { throwable ->
                // 解析失败不影响播放，只是没有广告
                log.w { "dm_ad: resolve threw ${throwable::class.simpleName}, ad off" }
            }
    }

    private companion object {
        private val log = logger("DanmakuAd")
    }
}
