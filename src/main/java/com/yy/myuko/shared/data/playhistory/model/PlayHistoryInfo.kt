package com.yy.myuko.shared.data.playhistory.model

import kotlinx.serialization.Serializable

/**
 * 服务端的一条播放记录，字段与上报的 [PlayHistorySyncRequest] 对应；缺省键取默认值。
 */
@Serializable
data class PlayHistoryInfo(
    val videoId: String = "",
    val videoTitle: String = "",
    val coverUrl: String = "",
    val episodeNum: Int = 0,
    val episodeName: String = "",
    val playProgress: Long = 0,
    val totalDuration: Long = 0,
    val lastPlayTime: Long = 0,
    val videoSource: String = "",
    val playStatus: Int = 0,
)
