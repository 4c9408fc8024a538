package com.yy.myuko.application.cast

/**
 * 推送的播放状态模型，连同推送时的位点 positionMillis 与时间 atMillis，
 * 用于按速度外推当前位点。
 */
internal data class CastPlaybackStateUpdate(
    val model: CastPlaybackStateModel,
    val positionMillis: Long,
    val atMillis: Long,
) {
    /** 按速度外推到 nowMillis 时的位点。 */
    fun extrapolatedPositionMillis(nowMillis: Long): Long =
        positionMillis + ((nowMillis - atMillis).coerceAtLeast(0L) * model.speed).toLong()
}
