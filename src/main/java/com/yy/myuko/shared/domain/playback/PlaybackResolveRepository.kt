/*
 * Resolve steps for one episode; every call returns PlaybackError on failure.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import kotlinx.serialization.json.JsonElement

/** 取流：一集的清晰度列表、按档兑换播放地址、Lua 入口参数签名。实现在 data 层。 */
interface PlaybackResolveRepository {
    suspend fun getQualities(
        sourceId: String,
        playerCode: String,
        episodeNum: Int,
        source: String? = null,
    ): Either<PlaybackError, QualityListResult>

    /**
     * Identifies the episode by playId where getQualities takes an episode number; the ad fields,
     * playlist and playbackScene may be left at their defaults.
     */
    suspend fun exchange(
        videoId: String,
        playerCode: String,
        playId: Int,
        quality: String,
        exchangeToken: String,
        adSignature: String? = null,
        adToken: String? = null,
        playlist: Boolean = false,
        playbackScene: String? = null,
    ): Either<PlaybackError, ExchangeResult>

    /**
     * Unlike exchange, the ad arguments have no defaults and must be passed, null included; the
     * answer stays raw JSON for the caller to read.
     */
    suspend fun sign(
        videoId: String,
        code: String,
        episodeNum: Int,
        action: String,
        params: String,
        adSignature: String?,
        adToken: String?,
    ): Either<PlaybackError, JsonElement>
}
