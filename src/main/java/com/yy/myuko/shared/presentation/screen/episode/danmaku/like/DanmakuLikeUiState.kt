package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

/**
 * 弹幕点赞 UI 数据。默认 Compose 表现见 [DefaultDanmakuLikeEffect]。
 * [skinId] 为可选的皮肤 id。
 */
data class DanmakuLikeUiState(
    val likes: Int,
    val liked: Boolean,
    private val inFlight: Boolean = false,
    val skinId: String? = null,
)
