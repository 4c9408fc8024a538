package com.yy.myuko.shared.data.home.model

import kotlinx.serialization.Serializable

/**
 * 播放器信息
 *
 * @param playerCode 播放器编码
 * @param playerName 播放器名称
 */
@Serializable
data class PlayerInfo(
    private val playerCode: String,
    private val playerName: String,
)
