package com.yy.myuko.shared.domain.danmaku.model

/** 弹幕服务器端配置（皮肤 / 屏蔽词 / fold） */
data class DanmakuServerConfig(
    val skins: List<DanmakuSkin> = emptyList(),
    val filters: List<String> = emptyList(),
    val fold: DanmakuFoldConfig = DanmakuFoldConfig.Off
)
