/*
 * Builds the JSON parameters for three resolve calls and sends each through invokeSemantic with
 * the optional session manager: the qualities of one episode, the exchange of a chosen quality for
 * a play address, and a signature for script entry parameters. Optional strings are added only
 * when they are non-null, so absent fields are left out of the body rather than sent as null. The
 * qualities and exchange calls stamp the current prefetch flag into the request. They then pass
 * the result, the echoed prefetch value and whether the viewer is a guest to
 * ResolvePrefetchGate.observe; sign does neither.
 */
package com.yy.myuko.shared.data.playback.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.playback.model.ExchangeApiData
import com.yy.myuko.shared.data.playback.model.QualitiesApiData
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.playback.ResolvePrefetchGate
import com.yy.myuko.shared.domain.playback.isResolvePrefetch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 取流接口：一集的清晰度、按档兑换播放地址、Lua 入口参数签名（游客也可调，登录时带上身份）。
 * 预取解析（[isResolvePrefetch]）的清晰度与兑换请求带 prefetch；应答对它的回显与游客的限流交给 [ResolvePrefetchGate]。
 */
class PlaybackApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The episode is identified by videoId, playerCode and episodeNum, and source is added only
     * when given. The response carries the exchangeToken that exchange takes as a parameter.
     */
    suspend fun getQualities(
        videoId: String,
        playerCode: String,
        episodeNum: Int,
        source: String?,
    ): Either<DomainError, QualitiesApiData> =
        semanticInvoker.invokeSemantic(
            "resolve.qualities",
            buildJsonObject {
                put("videoId", videoId)
                put("playerCode", playerCode)
                put("episodeNum", episodeNum)
                source?.let { put("source", it) }
                // isResolvePrefetch() is read when the body is built, and the flag is always sent,
                // whether true or false.
                put("prefetch", isResolvePrefetch())
            }.toString(),
            QualitiesApiData.serializer(),
            authSessionManager,
            true,
        ).also { ResolvePrefetchGate.observe("qualities", it, isGuest()) { data -> data.prefetch } }

    /**
     * playId, quality and exchangeToken select the stream. The ad fields and playbackScene are
     * sent only when non-null, while playlist and prefetch are always sent.
     */
    suspend fun exchange(
        videoId: String,
        playerCode: String,
        playId: Int,
        quality: String,
        exchangeToken: String,
        adSignature: String?,
        adToken: String?,
        playlist: Boolean,
        playbackScene: String?,
    ): Either<DomainError, ExchangeApiData> =
        semanticInvoker.invokeSemantic(
            "resolve.exchange",
            buildJsonObject {
                put("videoId", videoId)
                put("playerCode", playerCode)
                put("playId", playId)
                put("quality", quality)
                put("exchangeToken", exchangeToken)
                adSignature?.let { put("adSignature", it) }
                adToken?.let { put("adToken", it) }
                put("playlist", playlist)
                playbackScene?.let { put("playbackScene", it) }
                put("prefetch", isResolvePrefetch())
            }.toString(),
            ExchangeApiData.serializer(),
            authSessionManager,
            true,
        ).also { ResolvePrefetchGate.observe("exchange", it, isGuest()) { data -> data.prefetch } }

    /**
     * Unlike the other two calls, sign sends no prefetch flag, is not passed to
     * ResolvePrefetchGate, and returns the raw JsonElement instead of a typed model.
     */
    suspend fun sign(
        videoId: String,
        code: String,
        episodeNum: Int,
        action: String,
        params: String,
        adSignature: String?,
        adToken: String?,
    ): Either<DomainError, JsonElement> =
        semanticInvoker.invokeSemantic(
            "resolve.sign",
            buildJsonObject {
                put("videoId", videoId)
                put("code", code)
                put("episodeNum", episodeNum)
                put("action", action)
                put("params", params)
                adSignature?.let { put("adSignature", it) }
                adToken?.let { put("adToken", it) }
            }.toString(),
            JsonElement.serializer(),
            authSessionManager,
            true,
        )

    /**
     * A missing session manager or a null login state also counts as a guest, because only a
     * LoggedIn value makes this false.
     */
    private fun isGuest(): Boolean = authSessionManager?.loginState?.value !is LoginState.LoggedIn
}
