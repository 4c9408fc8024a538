package com.yy.myuko.shared.data.danmaku.model

import kotlinx.serialization.Serializable

/** 一条弹幕的接口数据；type 1 顶部、2 底部、其余滚动。 */
@Serializable
data class DanmakuApiItem(
    val id: String,
    val text: String,
    val time: Long,
    val color: String = "#FFFFFF",
    val fontSize: Int = 25,
    val type: Int = 0,
    val author: String = "",
    val likes: Int = 0,
    val skinId: String? = null,
    val effect: String? = null,
    val isSelf: Boolean = false,
    val authorType: String = "user",
    val canReport: Boolean = false,
    val canBlock: Boolean = false,
    val reportableTarget: Boolean = false,
    val liked: Boolean? = null,
)

/** 弹幕列表请求；时间窗边界为 null 表示不限。 */
@Serializable
data class DanmakuListRequest(
    val videoId: String,
    val playerCode: String? = null,
    val episodeNum: Int,
    val startMs: Long? = null,
    val endMs: Long? = null,
)

/** 发送弹幕请求；type 1 滚动、2 顶部、3 底部。 */
@Serializable
data class SendDanmakuRequest(
    val videoId: String,
    val content: String,
    val time: Long,
    val type: Int,
    val fontSize: Int? = null,
    val color: String? = null,
    val playerCode: String? = null,
    val episodeNum: Int,
    val skinId: String? = null,
)

/** 发送成功后服务端给的弹幕 id。 */
@Serializable
data class SendDanmakuApiData(
    val id: String,
)

/** 本地快照里的一条弹幕；type 0 滚动、1 顶部、2 底部、7 高级。 */
@Serializable
data class DanmakuSnapshotItem(
    val id: String,
    val content: String,
    val timeMs: Long,
    val color: String,
    val fontSize: Int,
    val type: Int,
    val author: String = "",
    val likes: Int = 0,
    val skinId: String? = null,
    val effect: String? = null,
)

/** 发弹幕前的金币检查。 */
@Serializable
data class DanmakuCoinCheckApiData(
    val coinCheckEnabled: Boolean = false,
    val coinThreshold: Int = 0,
    val userCoin: Long = 0,
    val canSend: Boolean = true,
    val exempt: Boolean = false,
)
