package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

/** 弹幕点赞在途去重键：按 (accountId, danmakuId) 区分。 */
data class DanmakuLikeKey(
    val accountId: String,
    val danmakuId: String,
)
