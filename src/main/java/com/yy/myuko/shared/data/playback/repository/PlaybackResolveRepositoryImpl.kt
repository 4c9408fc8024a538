/*
 * Calls PlaybackApi and turns its DTOs into domain results. API errors pass through
 * toPlaybackError, quality and injected HTTP items are copied into domain types, and each exchange
 * reply is sorted into one ExchangeResult kind by the address fields it carries. sign returns its
 * JSON unchanged apart from the error mapping.
 */
package com.yy.myuko.shared.data.playback.repository

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.data.playback.api.PlaybackApi
import com.yy.myuko.shared.data.playback.model.ExchangeApiData
import com.yy.myuko.shared.data.playback.model.InjectedHttpApiItem
import com.yy.myuko.shared.data.playback.model.QualitiesApiData
import com.yy.myuko.shared.data.playback.model.ResolveChargeApiData
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.toPlaybackError
import com.yy.myuko.shared.domain.playback.model.CloudVodRoute
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import com.yy.myuko.shared.domain.playback.model.ResolveChargeInfo
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.serialization.json.JsonElement

/** 取流仓库：[PlaybackApi] 的应答映射为领域模型，接口错误映射为 [PlaybackError]。 */
class PlaybackResolveRepositoryImpl(
    private val api: PlaybackApi,
) : PlaybackResolveRepository {
    /**
     * sourceId is sent to the API as its videoId.
     */
    override suspend fun getQualities(
        sourceId: String,
        playerCode: String,
        episodeNum: Int,
        source: String?,
    ): Either<PlaybackError, QualityListResult> =
        api.getQualities(sourceId, playerCode, episodeNum, source)
            .mapLeft { it.toPlaybackError() }
            .map { it.toDomain() }

    /**
     * Uses fold rather than map because the mapping can fail too: a reply with no usable address
     * becomes a Left. The requested quality and playlist flag are handed to the mapper. The
     * quality fills a blank quality in the reply, and the flag decides whether playlistUrl is
     * used.
     */
    override suspend fun exchange(
        videoId: String,
        playerCode: String,
        playId: Int,
        quality: String,
        exchangeToken: String,
        adSignature: String?,
        adToken: String?,
        playlist: Boolean,
        playbackScene: String?,
    ): Either<PlaybackError, ExchangeResult> =
        api.exchange(videoId, playerCode, playId, quality, exchangeToken, adSignature, adToken, playlist, playbackScene)
            .mapLeft { it.toPlaybackError() }
            .fold({ it.left() }, { data -> data.toDomain(quality, playlist) })

    override suspend fun sign(
        videoId: String,
        code: String,
        episodeNum: Int,
        action: String,
        params: String,
        adSignature: String?,
        adToken: String?,
    ): Either<PlaybackError, JsonElement> =
        api.sign(videoId, code, episodeNum, action, params, adSignature, adToken)
            .mapLeft { it.toPlaybackError() }
}

private fun ResolveChargeApiData.toDomain(): ResolveChargeInfo = ResolveChargeInfo(message)

private fun InjectedHttpApiItem.toDomain(): InjectedHttp =
    InjectedHttp(url, status, headers, body, seq, method, bodyDecodedWithoutLoss)

/**
 * A missing label falls back to the quality code, so {code="1080", label=null} gets the label
 * "1080". The prefetch echo is not carried into the domain result.
 */
private fun QualitiesApiData.toDomain(): QualityListResult =
    QualityListResult(
        qualities = qualities.map { VideoQuality(it.code, it.label ?: it.code, it.isVipOnly, it.requiredLevelId) },
        exchangeToken = exchangeToken,
        expiresAt = expiresAt,
        isClientParse = isClientParse,
        luaScript = luaScript,
        originalUrl = originalUrl,
        playMode = playMode,
        clientScript = clientScript,
        injectedHttp = injectedHttp.map { it.toDomain() },
        injectExpiresIn = injectExpiresIn,
        fallbackLuaScript = fallbackLuaScript,
        injectFormat = injectFormat,
        charge = charge?.toDomain(),
    )

/** 按应答带回的字段选兑换结果；档位缺省时取请求的档位。什么地址都没有时为解析失败。 */
private fun ExchangeApiData.toDomain(requestedQuality: String, playlist: Boolean): Either<PlaybackError, ExchangeResult> {
    // An empty quality in the reply, such as "", is replaced by the requested one, such as "720".
    val quality = this.quality.ifEmpty { requestedQuality }
    val charge = charge?.toDomain()
    // Branch order sets the priority: client inject, then client parse, then playlist, then a
    // direct play URL. A reply that has clientScript, luaScript and originalUrl is therefore
    // treated as an inject.
    return when {
        // Needs both clientScript and originalUrl. A missing fallbackLuaScript becomes an empty
        // string.
        clientScript != null && originalUrl != null -> ExchangeResult.ClientInject(
            clientScript = clientScript,
            originalUrl = originalUrl,
            injectedHttp = injectedHttp.map { it.toDomain() },
            expiresIn = expiresIn,
            fallbackLuaScript = fallbackLuaScript.orEmpty(),
            quality = quality,
            format = format,
            charge = charge,
            p2pKey = p2pKey,
        ).right()
        // Reached only when there is no clientScript and originalUrl pair; luaScript together with
        // originalUrl selects client-side parsing.
        luaScript != null && originalUrl != null ->
            ExchangeResult.ClientParse(luaScript, originalUrl, quality, charge, p2pKey).right()
        // playlistUrl is used only when the request asked for a playlist. Otherwise it is ignored
        // and playUrl is tried.
        playlist && playlistUrl != null ->
            ExchangeResult.ServerPlaylistResolved(playlistUrl, quality, expiresIn, isTrial, charge, p2pKey).right()
        // The cloudVod route is kept only when its cloudVideoId is non-empty; otherwise cloudVod
        // is null.
        playUrl != null -> ExchangeResult.ServerResolved(
            playUrl = playUrl,
            quality = quality,
            expiresIn = expiresIn,
            charge = charge,
            cloudVod = cloudVod?.takeIf { it.cloudVideoId.isNotEmpty() }?.let { CloudVodRoute(it.cloudVideoId, it.gatewayHost) },
            p2pKey = p2pKey,
        ).right()
        else -> PlaybackError.Load.ParseFailed("exchange returned no play address").left()
    }
}
