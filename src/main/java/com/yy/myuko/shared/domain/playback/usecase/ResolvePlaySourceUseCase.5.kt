package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import arrow.core.right
import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.PlayMode
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.coroutineScope

open class ResolvePlaySourceUseCase internal constructor(
    internal val logger: Logger
) {
    /**
     * 远程解析：先在目录中定位剧集（找不到则以错误结束），再在子协程作用域内按所选质量解析出播放源。
     */
    private suspend fun resolveFromRemote(
        catalog: PlayCatalog,
        key: EpisodeKey,
        qualityList: QualityListResult,
        quality: VideoQuality,
        sourceName: String,
        locationHref: String,
        allowInject: Boolean,
        sourceId: String
    ): Either<PlaybackError, ResolvedPlaySource> = either {
        val videoId = key.videoId
        val playerCode = key.playerCode
        val episodeName = key.episodeName
        // A missing episode ends the either block here with the catalog's error, before any
        // resolving starts.
        val episode = catalog.getEpisodeOrError(playerCode, episodeName, key.episodeNum).bind()
        // Uses the episode number from the catalog entry, not key.episodeNum, for the rest of the
        // resolve.
        val episodeNum = episode.episodeNum
        coroutineScope {
            // 在子协程作用域内解析最终播放源
            resolveRemotePlaySource(
                qualityList,
                key,
                sourceId,
                quality,
                episodeNum,
                videoId,
                playerCode,
                locationHref,
                sourceName,
                episodeName,
                allowInject
            ).bind()
        }
    }

    /**
     * 客户端注入解析：格式可注入且所有注入响应体均可无损还原时，先执行注入脚本；
     * 未得到有效地址时回落到旧 Lua 脚本（不带注入响应）。
     */
    internal suspend fun resolveInjectedWithFallback(
        inject: ExchangeResult.ClientInject,
        originLink: String,
        episodeNum: Int,
        id: String?,
        code: String?,
        sourceName: String?,
        locationHref: String
    ): Either<PlaybackError, ClientInjectResolution> = inject
        .let { clientInject ->
            PlayMode.injectEligibleFormat(clientInject.format)
                .let { eligible ->
                    clientInject.injectedHttp.all { it.bodyDecodedWithoutLoss }
                        .let { decodable ->
                            (if (eligible && decodable) {
                                // Runs only when both checks pass. `all` is true for an empty
                                // injectedHttp, so having no injected responses counts as
                                // decodable.
                                executeLuaResolve(
                                    clientInject.clientScript,
                                    clientInject.originalUrl,
                                    originLink,
                                    episodeNum,
                                    id,
                                    code,
                                    sourceName,
                                    locationHref,
                                    clientInject.injectedHttp
                                )
                            } else {
                                // Null sends control straight to the fallback. The logged reason
                                // is checked in order: format first, then decoding, then
                                // execution.
                                null
                            }).let { injected ->
                                // 落点判定：注入执行得到非空地址 → 注入结果；否则回落旧 Lua。
                                // 失败原因选用最具体的诊断。
                                injected?.getOrNull()?.let { endpoint ->
                                    if (endpoint.url.isNotBlank()) {
                                        // Returns from the whole function, skipping the fallback.
                                        // Only a Right with a non-blank URL gets here; a Left or a
                                        // blank URL from the injected run falls through to the old
                                        // Lua path.
                                        return@resolveInjectedWithFallback ClientInjectResolution(
                                            endpoint,
                                            ResolvedParseMode.ClientInject
                                        ).right()
                                    }
                                }
                                (when { !eligible -> "格式不支持注入"; !decodable -> "响应体无法无损还原"; else -> "注入执行失败" }).let { kind ->
                                    logger.w { "inject-resolve $kind，回落旧 Lua: video=$id ep=$episodeNum code=$code" }
                                    // The fallback runs without injected responses and is tagged
                                    // ClientScript. Its Either, success or error, is returned as
                                    // is, so an injection failure never surfaces unless the
                                    // fallback also fails.
                                    executeLuaResolve(
                                        clientInject.fallbackLuaScript,
                                        clientInject.originalUrl,
                                        originLink,
                                        episodeNum,
                                        id,
                                        code,
                                        sourceName,
                                        locationHref,
                                        null
                                    ).map { ClientInjectResolution(it, ResolvedParseMode.ClientScript) }
                                }
                            }
                        }
                }
        }
}
