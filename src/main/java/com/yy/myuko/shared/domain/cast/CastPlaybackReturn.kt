package com.yy.myuko.shared.domain.cast

/**
 * 投放回跳令牌：记录从投屏回到详情页时要恢复的集与进度。
 *
 * [videoId] 是投放时的视频：页面身份校验用，防别片的详情把它误消费。
 * [originEpisodeName]/[originEpisodeNum] 是投放前详情页停留的那一集；可为 null。
 * [resumePlaying] 表示回到本机后是否继续播放。
 */
data class CastPlaybackReturn(
    val videoId: String,
    val episodeName: String,
    val episodeNum: Int,
    val positionMillis: Long,
    val originEpisodeName: String?,
    val originEpisodeNum: Int?,
    val resumePlaying: Boolean,
    /** 断开的设备；未知时为 null。 */
    val deviceId: String? = null,
    /** 断开时的错误码；正常结束为 null。 */
    val errorCode: Int? = null,
)
