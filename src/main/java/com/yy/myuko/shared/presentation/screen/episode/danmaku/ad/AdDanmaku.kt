package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/**
 * 解析后的一条广告。
 *
 * @property adId 广告 id（用于日志）
 * @property text 牵引者上的文字
 * @property timeMs 出现的视频时间（毫秒）
 * @property style 实际用哪个款式（在 [DanmakuAdEpisode.of] 里统一成开关的款式）
 * @property followers 这一条的跟班文字
 * @property linkUrl 链接 url；没有时为 null
 */
data class AdDanmaku(
    val adId: String,
    val text: String,
    val timeMs: Long,
    val style: AdDanmakuStyle,
    val followers: List<String>,
    val linkUrl: String?,
)
