/*
 * Turns a remote quality list into a ResolvedPlaySource. It first builds one option per quality
 * with an empty URL and picks a starting index. It then gets a play URL by one of three paths:
 * inject mode, a direct client Lua parse, or a server exchange whose result may be a server URL, a
 * playlist, a Lua script or an inject script. At the end it writes that URL only into the selected
 * option. The private resolver class receives a Raise, so any failure short-circuits out of
 * invoke, and the internal extension at the bottom wraps it in either and coroutineScope so raised
 * errors come back as Left. On the exchange path, a pre-exchange sign job is started first and
 * must either be handed to the Lua run or finished in a finally block. In auto quality mode, a
 * failed exchange may be retried once at a fallback index.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.Raise
import arrow.core.raise.either

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.videoplayer.player.CloudVodTicketContext
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.MeteredStartQuality
import com.yy.myuko.shared.domain.playback.PlayUrlShape
import com.yy.myuko.shared.domain.playback.isResolvePrefetch
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.CloudVodRoute
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import com.yy.myuko.shared.domain.playback.model.QualityExchangeFallback
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import com.yy.myuko.shared.domain.playback.model.ResolveChargeInfo
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.p2pRoomIdOf

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * 主成功路径：远端清晰度列表 → 换签 / 客户端解析 → 组装 ResolvedPlaySource。
 */
private class RemotePlaySourceResolver(
    private val qualityResult: QualityListResult,
    private val resolver: ResolvePlaySourceUseCase,
    private val episodeKey: EpisodeKey,
    private val playbackScene: String?,
    private val currentQuality: VideoQuality?,
    private val raise: Raise<PlaybackError>,
    private val episodeNum: Int,
    private val videoId: String,
    private val playerCode: String,
    private val adSignature: String?,
    private val adToken: String?,
    private val episodeName: String,
    private val allowServerPlaylist: Boolean,
) {
    /**
     * Locals such as selectedIndex, expiry, cloudVod, clientParsed and chargeDelta are written
     * inside whichever branch runs, and are read only when the result is assembled at the end.
     */
    suspend operator fun invoke(scope: CoroutineScope): ResolvedPlaySource {
        // Every option starts with an empty playUrl and only the selected one is filled later. The
        // cache scope's episode is episodeNum when it is positive, otherwise episodeName:
        // episodeNum 3 gives "3", while 0 falls back to the name.
        val qualities = qualityResult.qualities.map { quality ->
            ResolvedQualityOption(
                quality = quality,
                playUrl = "",
                cacheScope = MediaCacheScope(
                    videoId = videoId,
                    episode = episodeNum.takeIf { it > 0 }?.toString() ?: episodeName,
                    line = playerCode,
                    quality = quality.code,
                ),
            )
        }
        val helper = resolver.qualitySelectionHelper
        val preferredQuality = helper.getPreferredQuality(episodeKey.videoId)

        // 投屏场景：精确沿用当前清晰度
        val castIndex = if (playbackScene == "cast" && currentQuality != null) {
            // A negative index (no exact match) becomes null, so a cast with an unknown current
            // quality falls through to the normal selection below.
            helper.selectQualityIndexExact(qualities, currentQuality).takeIf { it >= 0 }
        } else {
            null
        }
        // Matches by code through sameCodeAs. The result is null when there is no current quality
        // or no option with that code.
        val currentOption = currentQuality?.let { current ->
            qualities.firstOrNull { it.quality.sameCodeAs(current) }
        }
        val tenantDefault = helper.tenantDefaultQuality()
        val tenantDefaultReady = helper.tenantDefaultQualityReady()
        // Auto mode is considered only for plain playback (no scene), and only when the helper
        // enables it and isAutoMode agrees for this preference and tenant default.
        val autoMode = playbackScene == null &&
            helper.autoQualityEnabled() &&
            QualitySelectionHelper.isAutoMode(preferredQuality, tenantDefault, tenantDefaultReady)
        // With any scene set, the decision counts as made. Otherwise it depends on whether a
        // preference exists and the tenant default is ready.
        val autoModeDecided = playbackScene != null ||
            QualitySelectionHelper.isAutoModeDecided(preferredQuality, tenantDefaultReady)
        val autoStart = if (autoMode) helper.autoQualityStart() else null
        // The metered state is awaited before meteredStartCap is read, so the cap reflects primed
        // data. Scenes skip both the wait and the cap.
        if (playbackScene == null) {
            MeteredStartQuality.awaitPrimed()
        }
        val meteredCap = if (playbackScene == null) helper.meteredStartCap() else null

        // An exact cast match wins. Otherwise the helper chooses the index with the metered cap
        // applied.
        val initialIndex = castIndex ?: selectQualityIndex(
            resolver, qualities, preferredQuality, currentOption, tenantDefault, autoStart, meteredCap,
        )
        // Both a negative index and one past the end raise NoAvailable; an empty quality list
        // therefore always raises here. After this check, initialIndex is a valid index for the
        // indexing below.
        if (initialIndex < 0 || initialIndex >= qualities.size) {
            raise.raise(PlaybackError.Quality.NoAvailable)
        }
        if (castIndex == null && playbackScene == null) {
            // 与不设上限时的选择对比，记录按流量限制起播清晰度的结果
            val uncappedIndex = if (meteredCap != null) {
                // The selection is repeated without the cap only for logging, to see whether the
                // cap changed the start.
                selectQualityIndex(resolver, qualities, preferredQuality, currentOption, tenantDefault, autoStart, null)
            } else {
                initialIndex
            }
            resolver.logger.i {
                // A from/to line is logged only when the uncapped choice differs and is in range.
                // Otherwise the kept code is logged with the current metered flag and height cap.
                if (uncappedIndex != initialIndex && uncappedIndex >= 0 && uncappedIndex < qualities.size) {
                    "metered_start_cap from=${qualities[uncappedIndex].quality.code} to=" +
                        "${qualities[initialIndex].quality.code} cap=$meteredCap video=${episodeKey.videoId}"
                } else {
                    "metered_start_cap kept=${qualities[initialIndex].quality.code}" +
                        " metered=${if (MeteredStartQuality.metered) 1 else 0}" +
                        " cap=${MeteredStartQuality.maxHeight} video=${episodeKey.videoId}"
                }
            }
        }
        // Only computed when neither a cast match nor the current quality decided the start; in
        // those cases it stays null.
        val tooHeavySkipped = if (castIndex == null && currentOption == null) {
            helper.tooHeavyPreferenceSkipped(qualities, preferredQuality, initialIndex)
        } else {
            null
        }

        // Changes only when the auto fallback exchange succeeds.
        var selectedIndex = initialIndex
        var exchangeFallback: QualityExchangeFallback? = null
        // Fixed to the initial choice. It is the quality for the inject and Lua paths and the
        // "from" code in fallback logs, even after a fallback.
        val qualityCode = qualityResult.qualities[initialIndex].code
        var expiry: Long? = null
        var cloudVod: CloudVodRoute? = null
        var clientParsed: Boolean? = null
        var chargeDelta: ResolveChargeInfo? = null
        // A val assigned exactly once in each of the three branches below.
        val resolved: Pair<ResolvePlaySourceUseCase.RemoteEndpoint, ResolvedParseMode>
        val clientLuaScript = qualityResult.luaScript
        val clientOriginalUrl = qualityResult.originalUrl

        // Inject mode needs a non-blank client script, original URL and fallback Lua script. A
        // missing or blank one raises ParseFailed before any parsing is attempted.
        if (qualityResult.playMode == "v2_client_inject") {
            val injected = ExchangeResult.ClientInject(
                clientScript = qualityResult.clientScript?.takeIf { it.isNotBlank() }
                    ?: raise.raise(PlaybackError.Load.ParseFailed("注入模式未返回极简脚本")),
                originalUrl = qualityResult.originalUrl?.takeIf { it.isNotBlank() }
                    ?: raise.raise(PlaybackError.Load.ParseFailed("注入模式未返回原始 URL")),
                injectedHttp = qualityResult.injectedHttp,
                expiresIn = qualityResult.injectExpiresIn,
                fallbackLuaScript = qualityResult.fallbackLuaScript?.takeIf { it.isNotBlank() }
                    ?: raise.raise(PlaybackError.Load.ParseFailed("注入模式未返回旧 Lua 兜底脚本")),
                quality = qualityCode,
                format = qualityResult.injectFormat,
            )
            val parsed = with(raise) {
                resolver.resolveInjectedWithFallback(
                    injected, qualityCode, episodeNum, videoId, playerCode, adSignature, adToken,
                ).bind()
            }
            // False marks a script that came from the quality list, true one that came from an
            // exchange, and null a server-resolved URL. The value ends up in scriptFromExchange.
            clientParsed = false
            // An expiry is set only when the result really stayed in ClientInject mode. If the
            // resolution came back in another parse mode, expiry stays null.
            if (parsed.parseMode == ResolvedParseMode.ClientInject) {
                expiry = ResolvedPlaySource.urlExpiryDeadlineMs(currentTimeMillis(), qualityResult.injectExpiresIn)
            }
            resolved = parsed.endpoint to parsed.parseMode
        } else if (qualityResult.isClientParse && clientLuaScript != null && clientOriginalUrl != null) {
            // The Lua script and original URL come straight from the quality list. No expiry is
            // computed on this path.
            val endpoint = with(raise) {
                resolver.executeLuaResolve(
                    clientLuaScript, clientOriginalUrl, qualityCode, episodeNum, videoId, playerCode,
                    adSignature, adToken,
                ).bind()
            }
            clientParsed = false
            resolved = endpoint to ResolvedParseMode.ClientScript
        } else {
            // The job may be null. When present, it is either passed to the Lua run as its sign
            // session or finished in the finally block.
            val preExchangeSignJob = resolver.startPreExchangeSign(
                qualityCode, episodeNum, videoId, playerCode, adSignature, adToken, playbackScene,
            )
            // 预签名管线交给 Lua 解析后由其收尾，否则在此结束并记录取消
            var pipelineHandedOff = false
            // The finally block also runs when an error is raised inside the try, so an unhanded
            // job is always finished and logged as cancelled.
            resolved = try {
                val tExchange0 = currentTimeMillis()
                // The first exchange is tried at the initially selected ladder index.
                val exchange: ExchangeResult = when (
                    val first = exchangeAt(
                        qualityResult = qualityResult,
                        resolver = resolver,
                        videoId = videoId,
                        playerCode = playerCode,
                        playId = episodeNum,
                        adSignature = adSignature,
                        adToken = adToken,
                        allowServerPlaylist = allowServerPlaylist,
                        playbackScene = playbackScene,
                        ladderIndex = initialIndex,
                    )
                ) {
                    is Either.Right -> first.value
                    is Either.Left -> {
                        val error = first.value
                        // A fallback is tried only in auto mode, with no cast match and no current
                        // option, when a same-episode re-exchange is free and the error type is
                        // eligible.
                        val fallbackIndex = if (autoMode && castIndex == null && currentOption == null &&
                            helper.sameEpisodeReexchangeFree() &&
                            AutoQualityExchangeFallback.eligible(error)
                        ) {
                            helper.autoExchangeFallbackIndex(qualities, initialIndex)
                        } else {
                            null
                        }
                        // Without a fallback index the original exchange error is raised; after
                        // this check fallbackIndex is non-null.
                        if (fallbackIndex == null) {
                            raise.raise(error)
                        }
                        val fallbackCode = qualityResult.qualities[fallbackIndex].code
                        resolver.logger.w {
                            "event=auto_q_exchange_fallback videoId=$videoId line=$playerCode ep=$episodeNum" +
                                " from=$qualityCode to=$fallbackCode err=${error::class.simpleName}"
                        }
                        when (
                            val retry = exchangeAt(
                                qualityResult = qualityResult,
                                resolver = resolver,
                                videoId = videoId,
                                playerCode = playerCode,
                                playId = episodeNum,
                                adSignature = adSignature,
                                adToken = adToken,
                                allowServerPlaylist = allowServerPlaylist,
                                playbackScene = playbackScene,
                                ladderIndex = fallbackIndex,
                            )
                        ) {
                            is Either.Right -> {
                                // On retry success, the selection moves to the fallback, and the
                                // from/to codes plus the error's reason code are recorded.
                                selectedIndex = fallbackIndex
                                exchangeFallback = QualityExchangeFallback(
                                    qualityCode,
                                    fallbackCode,
                                    AutoQualityExchangeFallback.reasonCode(error),
                                )
                                retry.value
                            }
                            is Either.Left -> {
                                resolver.logger.w {
                                    "event=auto_q_exchange_fallback_fail videoId=$videoId line=$playerCode" +
                                        " ep=$episodeNum to=$fallbackCode err=${retry.value::class.simpleName}"
                                }
                                // When the retry also fails, the first error is raised; the
                                // retry's error class only appears in the log.
                                raise.raise(error)
                            }
                        }
                    }
                }
                // This follows selectedIndex, so after a fallback the Lua and inject runs below
                // use the fallback code rather than qualityCode.
                val exchangeQualityCode = qualityResult.qualities[selectedIndex].code
                resolver.logResolvePhase(
                    "exchange",
                    currentTimeMillis() - tExchange0,
                    "quality=$exchangeQualityCode type=${exchange::class.simpleName}",
                )
                // Kept so it can be merged with the quality list's own charge when the result is
                // built.
                chargeDelta = exchange.charge
                // Only a ServerResolved result carries a cloud VOD route, and that route is tagged
                // with this video, line and episode for ticket handling.
                cloudVod = (exchange as? ExchangeResult.ServerResolved)?.cloudVod
                    ?.copy(ticketContext = CloudVodTicketContext(videoId, playerCode, episodeNum))
                // Any exchange that hands back a script is marked true; server-resolved results
                // leave this null.
                clientParsed = if (exchange is ExchangeResult.ClientParse || exchange is ExchangeResult.ClientInject) {
                    true
                } else {
                    null
                }
                // Each exchange type is mapped to an endpoint and the parse mode the player will
                // see.
                val (endpoint, mode) = when (exchange) {
                    is ExchangeResult.ServerResolved ->
                        ResolvePlaySourceUseCase.RemoteEndpoint(
                            url = exchange.playUrl,
                            p2pKey = exchange.p2pKey,
                        ) to ResolvedParseMode.Direct
                    is ExchangeResult.ServerPlaylistResolved ->
                        ResolvePlaySourceUseCase.RemoteEndpoint(
                            url = exchange.playlistUrl,
                            isTrial = exchange.isTrial,
                            p2pKey = exchange.p2pKey,
                        ) to ResolvedParseMode.ServerSide
                    is ExchangeResult.ClientParse -> {
                        // During a resolve prefetch, the script and original URL are stored as a
                        // hint under a key that includes the sign identity.
                        val isPrefetch = isResolvePrefetch()
                        if (isPrefetch) {
                            resolver.prefetchHint.put(
                                PrefetchOriginalUrlHint.Key(
                                    videoId, playerCode, episodeNum, exchangeQualityCode, resolver.signIdentity(),
                                ),
                                PrefetchOriginalUrlHint.Hint(exchange.luaScript, exchange.originalUrl),
                            )
                        }
                        // 带广告参数的结果不做复用
                        val memoKey = if (adToken == null && adSignature == null) {
                            // The key covers the script, original URL and sign identity, so a
                            // changed script or identity never reuses an older result.
                            PrefetchLuaResultMemo.Key(
                                videoId, playerCode, episodeNum, exchangeQualityCode,
                                exchange.luaScript, exchange.originalUrl, resolver.signIdentity(),
                            )
                        } else {
                            null
                        }
                        // Only non-prefetch runs take from the memo, and only prefetch runs put
                        // into it. For example, a prefetch runs Lua and stores a non-trial result;
                        // a later real play with the same key then takes it and skips Lua.
                        val taken = if (memoKey != null && !isPrefetch) resolver.prefetchLuaMemo.take(memoKey) else null
                        val luaEndpoint = if (taken == null) {
                            // Set true just before the Lua run only when a job exists, because
                            // executeLuaResolve receives it as signSession and the finally block
                            // must then leave it alone.
                            pipelineHandedOff = preExchangeSignJob != null
                            val fresh = with(raise) {
                                resolver.executeLuaResolve(
                                    exchange.luaScript, exchange.originalUrl, exchangeQualityCode, episodeNum,
                                    videoId, playerCode, adSignature, adToken,
                                    signSession = preExchangeSignJob,
                                ).bind()
                            }
                            // Trial results are not memoized, so a later play runs Lua again
                            // instead of reusing a trial endpoint.
                            if (memoKey != null && isPrefetch && !fresh.isTrial) {
                                resolver.prefetchLuaMemo.put(memoKey, fresh)
                            }
                            fresh
                        } else {
                            resolver.logger.i {
                                "event=lua_reuse_prefetch videoId=$videoId line=$playerCode ep=$episodeNum" +
                                    " quality=$exchangeQualityCode ageMs=${taken.ageMs}"
                            }
                            taken.value
                        }
                        // The exchange's p2pKey replaces whatever the Lua or memo endpoint
                        // carried.
                        luaEndpoint.copy(p2pKey = exchange.p2pKey) to ResolvedParseMode.ClientScript
                    }
                    is ExchangeResult.ClientInject -> {
                        val resolution = with(raise) {
                            resolver.resolveInjectedWithFallback(
                                exchange, exchangeQualityCode, episodeNum, videoId, playerCode, adSignature, adToken,
                            ).bind()
                        }
                        // The parse mode comes from the resolution, which may differ from
                        // ClientInject; the expiry below depends on that mode.
                        resolution.endpoint.copy(p2pKey = exchange.p2pKey) to resolution.parseMode
                    }
                }
                // Inject expiry counts only if the mode stayed ClientInject, otherwise 0. A Lua
                // parse always uses 0.
                val expiresIn = when (exchange) {
                    is ExchangeResult.ServerResolved -> exchange.expiresIn
                    is ExchangeResult.ServerPlaylistResolved -> exchange.expiresIn
                    is ExchangeResult.ClientInject ->
                        exchange.expiresIn.takeIf { mode == ResolvedParseMode.ClientInject } ?: 0L
                    is ExchangeResult.ClientParse -> 0L
                }
                // The deadline is computed from the time when the exchange path finished.
                expiry = ResolvedPlaySource.urlExpiryDeadlineMs(currentTimeMillis(), expiresIn)
                endpoint to mode
            } finally {
                // The job is finished here only if it was not handed to Lua, including on raised
                // errors; finish returns stats that are logged as a cancellation.
                if (preExchangeSignJob != null && !pipelineHandedOff) {
                    val stats = preExchangeSignJob.finish()
                    resolver.logger.i {
                        "event=lua_sign_pre_exchange result=cancel ad_pending=${if (stats.preAdPending) 1 else 0}" +
                            " sign_n=${stats.spec} videoId=$videoId ep=$episodeNum"
                    }
                }
            }
        }

        val (endpoint, parseMode) = resolved
        // A blank URL from any path raises InvalidPlayUrl before the shape check.
        if (endpoint.url.isBlank()) {
            raise.raise(PlaybackError.Quality.InvalidPlayUrl)
        }
        val cachedAt = currentTimeMillis()
        // The URL shape is checked against the parse mode's name, and any load error it reports is
        // raised.
        PlayUrlShape.loadErrorOrNull(endpoint.url, parseMode.name)?.let { raise.raise(it) }
        val url = endpoint.url

        // Only the selected option receives the URL, headers, expiry, mode and trial flag. Its p2p
        // room id is derived from the endpoint key and that option's quality, and the trial flag
        // is also copied into its cache scope.
        val updated = qualities.mapIndexed { index, option ->
            if (index == selectedIndex) {
                val trial = endpoint.isTrial
                option.copy(
                    playUrl = url,
                    headers = endpoint.headers,
                    urlExpiresAtEpochMs = expiry,
                    parseMode = parseMode,
                    isTrial = trial,
                    exchangedAtEpochMs = cachedAt,
                    cloudVod = cloudVod,
                    scriptFromExchange = clientParsed,
                    p2pKey = p2pRoomIdOf(endpoint.p2pKey, option.quality),
                    cacheScope = option.cacheScope?.copy(trial = trial),
                )
            } else {
                option
            }
        }

        // In the start-source flag, && binds tighter than ||. The flag is therefore true for a
        // cast match, or when the current option is not VIP-only and has the same code as the
        // selected quality.
        return ResolvedPlaySource(
            qualityOptions = updated,
            selectedQualityIndex = selectedIndex,
            currentPlayable = Playable.Remote(url, endpoint.headers),
            skippedTooHeavyPreference = tooHeavySkipped,
            autoQuality = autoMode,
            autoQualityDecided = autoModeDecided,
            qualityStartSource = QualitySelectionHelper.qualityStartSource(
                preferredQuality,
                castIndex != null || currentOption != null && !currentOption.quality.isVipOnly &&
                    qualities[selectedIndex].quality.sameCodeAs(currentOption.quality),
                tenantDefault,
            ),
            charge = ResolveChargeInfo.merge(chargeDelta, qualityResult.charge),
            exchangeFallback = exchangeFallback,
        )
    }

    /**
     * Runs one exchange for the quality at ladderIndex with the list's exchange token; only a
     * VipRequired error is changed on the way out.
     */
    private suspend fun exchangeAt(
        qualityResult: QualityListResult,
        resolver: ResolvePlaySourceUseCase,
        videoId: String,
        playerCode: String,
        playId: Int,
        adSignature: String?,
        adToken: String?,
        allowServerPlaylist: Boolean,
        playbackScene: String?,
        ladderIndex: Int,
    ): Either<PlaybackError, ExchangeResult> {
        val option = qualityResult.qualities[ladderIndex]
        return resolver.playbackResolveRepository.exchange(
            videoId = videoId,
            playerCode = playerCode,
            playId = playId,
            quality = option.code,
            exchangeToken = qualityResult.exchangeToken,
            adSignature = adSignature,
            adToken = adToken,
            playlist = allowServerPlaylist,
            playbackScene = playbackScene,
        ).mapLeft { error ->
            // 会员限制错误补全请求的清晰度与所需等级
            if (error is PlaybackError.Quality.VipRequired) {
                // A blank quality on the error is filled with the requested code, and the option's
                // requiredLevelId is preferred when present. For example, an error quality "" with
                // a null option level keeps the error's level and takes the option's code.
                error.copy(
                    quality = error.quality.ifBlank { option.code },
                    requiredLevelId = option.requiredLevelId ?: error.requiredLevelId,
                )
            } else {
                error
            }
        }
    }
}

/**
 * Forwards to the helper with a fixed true as the fourth argument. It is called with the metered
 * cap for the start, and with null for the uncapped comparison.
 */
private fun selectQualityIndex(
    resolver: ResolvePlaySourceUseCase,
    options: List<ResolvedQualityOption>,
    preferredQuality: VideoQuality?,
    currentOption: ResolvedQualityOption?,
    tenantDefault: VideoQuality?,
    autoStart: AutoQualityStart?,
    meteredCap: Int?,
): Int = resolver.qualitySelectionHelper.selectQualityIndex(
    options,
    preferredQuality,
    currentOption,
    true,
    tenantDefault,
    autoStart,
    meteredCap,
)

/** 在子协程作用域内跑 [RemotePlaySourceResolver]；raise 的错误作为 Left 返回。 */
internal suspend fun ResolvePlaySourceUseCase.resolveRemotePlaySource(
    qualityResult: QualityListResult,
    episodeKey: EpisodeKey,
    playbackScene: String?,
    currentQuality: VideoQuality?,
    episodeNum: Int,
    videoId: String,
    playerCode: String,
    adSignature: String?,
    adToken: String?,
    episodeName: String,
    allowServerPlaylist: Boolean,
): Either<PlaybackError, ResolvedPlaySource> = either {
    // The child scope is passed to the resolver, and this@either serves as its Raise, so a raised
    // error ends the either block as Left.
    coroutineScope {
        RemotePlaySourceResolver(
            qualityResult, this@resolveRemotePlaySource, episodeKey, playbackScene, currentQuality, this@either,
            episodeNum, videoId, playerCode, adSignature, adToken, episodeName, allowServerPlaylist,
        )(this)
    }
}
