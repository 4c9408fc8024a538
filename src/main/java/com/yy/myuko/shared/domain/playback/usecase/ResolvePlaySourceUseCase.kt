package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.getOrElse
import arrow.core.left
import arrow.core.raise.either
import arrow.core.right
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.core.platform.LogRedact
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.isStale
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.ClientParseResultCheck
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.isResolvePrefetch
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.ExchangeResult
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import com.yy.myuko.shared.domain.playback.model.ParsedPlayResult
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.PlayMode
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.toPlayable
import com.yy.myuko.shared.domain.video.model.VideoIdParser
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 播放源解析：把集数定位解析成清晰度可选列表 + 默认选中档的可播放源。
 * 已就绪源直接复用，否则走远程解析。
 */
public open class ResolvePlaySourceUseCase(
    internal val qualitySelectionHelper: QualitySelectionHelper,
    private val playUrlResolveUseCase: PlayUrlResolveUseCase,
    internal val playbackResolveRepository: PlaybackResolveRepository,
    private val getLocalEpisodeCache: GetLocalEpisodeCacheUseCase,
    private val cachedPlayRepository: CachedPlayRepository,
    private val identityGuard: DownloadIdentityGuard = DownloadIdentityGuard.None,
    private val luaPrewarm: (String) -> Unit = { trigger ->
        LuaResolvePrewarm.ensureStarted(trigger = trigger)
    },
    // 签名流水线的执行上下文，可为 null。
    private val signPipelineContext: CoroutineContext? = Dispatchers.Default,
    /**
     * 内置 Lua 签名身份指纹的来源。默认 `{ "" }`。
     */
    internal val signIdentity: () -> String = { "" },
    /**
     * Lua fetch/parse + transform 的**执行上下文**。
     */
    private val luaContext: CoroutineContext = Dispatchers.Default,
) {

    internal val prefetchLuaMemo = PrefetchLuaResultMemo<RemoteEndpoint>()
    internal val prefetchHint = PrefetchOriginalUrlHint()
    // Open so a subclass can report false when plain local playback is not available.
    open val plainLocalPlaybackSupported: Boolean = currentPlatform() is Platform.Android
    internal val logger: Logger = thisLogger()

    private var debugFakeResolveModes: () -> Set<Any> = { emptySet() }
    private var debugFakeExpiresAtSeconds: () -> Long? = { null }
    private var debugP2pForce: () -> String? = { null }
    private var debugPlayUrl: () -> String? = { null }

    // Rebuilds every quality option against local cache and recomputes the playable from the
    // selected option.
    private suspend fun enrichWithLocal(
        source: ResolvedPlaySource,
        key: EpisodeKey,
        episodeIndex: Int,
    ): ResolvedPlaySource {
        // The separate loaded flag lets a null episode count as a finished lookup, so a null
        // result is never queried again.
        var episode: Episode? = null
        var episodeLoaded = false
        // 任一清晰度命中本地时置为 true
        var localHit = false

        // 按需查询当前剧集，最多查询一次
        suspend fun currentEpisode(): Episode? {
            if (!episodeLoaded) {
                episode = identityGuard.currentEpisode(key.videoId, key.playerCode, episodeIndex)
                episodeLoaded = true
            }
            return episode
        }

        // The episode lookup is passed lazily, so it runs only if some option asks for it.
        val enhanced = source.qualityOptions.map { option ->
            resolveLocalQuality(option, key, episodeIndex, { currentEpisode() }, { localHit = true })
        }
        // selectedQualityIndex must be a valid index into qualityOptions; map keeps size and
        // order, so it still points at the same option.
        val selected = enhanced[source.selectedQualityIndex]
        val playable = selected.toPlayable()
        logResolveOutcome(key, episodeIndex, selected, playable)
        // staleLocalCache is true if any option reported a stale local entry, not only the selected one.
        return source.copy(
            qualityOptions = enhanced,
            currentPlayable = playable,
            staleLocalCache = localHit,
        )
    }

    /**
     * 投放侧编排：先 [prepareInternal] 再 [resolvePreparedInternal]，产单一 [ResolvedPlaySource] 供远端起播。
     */
    suspend fun invokeForCast(
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality,
        trialBypass: Boolean = false,
        lineId: String?,
        chSourcePrefKey: String?,
        forceRemoteInject: Boolean = false,
        trialWatch: String? = null,
    ): Either<PlaybackError, ResolvedPlaySource> = either {
        // Either short-circuits here: if preparation returns a Left, that error is the result and
        // the resolve stage never runs. trialWatch is the quality-list source.
        val ctx = prepareInternal(catalog, key, quality, trialBypass, trialWatch).bind()
        // Only the resolve stage receives forceRemoteInject; the cast keeps the selected remote
        // option instead of enriching it with local cache.
        resolvePreparedInternal(
            ctx,
            catalog,
            key,
            quality,
            useSelectedQuality = true,
            videoId = key.videoId,
            adSignature = null,
            forceRemote = forceRemoteInject,
            adToken = null,
        ).bind()
    }

    /**
     * Exposes the Lua-engine prewarm hook so a caller can prime it eagerly.
     */
    fun prewarmScriptEngine(trigger: String = "resolve") {
        // With the default constructor hook this call does nothing, so priming only happens when a
        // real prewarm lambda is injected.
        luaPrewarm(trigger)
    }


    open suspend fun prepare(
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality? = null,
        trialBypass: Boolean = false,
    ): Either<PlaybackError, PreparedPlaySource> = prepareInternal(catalog, key, quality, trialBypass, null)


    // By default the endpoint has no extra headers, is not a trial, and carries no p2pKey.
    data class RemoteEndpoint(
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val isTrial: Boolean = false,
        val p2pKey: String? = null,
    )

    /**
     * The endpoint plus the parse mode it was resolved through.
     */
    data class ClientInjectResolution(
        val endpoint: RemoteEndpoint,
        val parseMode: ResolvedParseMode,
    )

    internal suspend fun executeLuaResolve(
        luaScript: String,
        originalUrl: String,
        quality: String,
        episodeNum: Int,
        videoId: String,
        line: String,
        signArgA: String?,
        signArgB: String?,
        injected: List<InjectedHttp>? = null,
        signSession: LuaSignPipeline? = null,
    ): Either<PlaybackError, RemoteEndpoint> {
        val luaStartMs = currentTimeMillis()
        // Prewarm state is captured before the resolve runs, so the logs show what the resolve
        // started with.
        val prewarmStartedByWarm = LuaResolvePrewarm.stateLabel()
        val luaPrewarmTrigger = LuaResolvePrewarm.triggerLabel()
        val luaPrewarmMsSinceDone = LuaResolvePrewarm.msSinceDone()
        val sessionContext = currentPlaybackDiagnosticSessionElement()
        val callerCoroutineJob = coroutineContext[Job]
        // Read once, so every sign call in this resolve shares the same identity.
        val pipelineNamespace = signIdentity()
        // A supplied session is reused as is. Otherwise a new pipeline is rooted at
        // signPipelineContext plus the diagnostic session element, or at null when no pipeline
        // context was given.
        val signPipeline = signSession ?: LuaSignPipeline(
            context = signPipelineContext?.plus(sessionContext ?: EmptyCoroutineContext),
            job = callerCoroutineJob,
        )
        // The entry sign is started before the script runs, so its result may already be pending
        // when the first signRpc call arrives.
        speculateEntrySign(
            pipeline = signPipeline,
            entryUrl = luaScript,
            entryBody = originalUrl,
            episodeNum = episodeNum,
            videoId = videoId,
            code = line,
            adSignature = signArgA,
            adToken = signArgB,
            cacheTag = pipelineNamespace,
            injected = injected,
        )

        var signInvocationCount = 0
        var signRpcTotalMs = 0L
        var signHitCount = 0
        var signJoinCount = 0
        var signLambdaError: PlaybackError? = null
        var abortSignJoin = false
        // Lua calls this once per sign request. It never throws into the script: cancellation or a
        // fetch failure yields an empty string and sets a flag that is checked after the resolve.
        // A null caller Job never counts as cancelled.
        val signRpc: (String, String) -> String = { a, b ->
            signInvocationCount++
            val callIndex = signInvocationCount
            val rpcStartMs = currentTimeMillis()
            val (source, result) = if (callerCoroutineJob?.let { it.isActive && !it.isCancelled } == false) {
                abortSignJoin = true
                "cancelled" to ""
            } else try {
                val r = signPipeline.fetchSign(
                    args = SignArgs(injected, videoId, line, episodeNum, signArgA, signArgB, a, b),
                    identity = pipelineNamespace,
                    episodeNum = episodeNum,
                    line = line,
                    requestIndex = callIndex,
                    ownAdd = LuaSignAction.sign,
                    abortOn = if (callerCoroutineJob != null) {
                        { !callerCoroutineJob.isActive }
                    } else null,
                )
                if (r.hit) signHitCount++
                if (r.joined) signJoinCount++
                r.source to r.result
            } catch (e: Throwable) {
                // Only the last failure is kept. It is returned after the resolve and takes
                // precedence even over a successful parse.
                signLambdaError = PlaybackError.Generic(GenericError.Network.Io(cause = e))
                PendingSignFetch.SOURCE_JOIN_FAILED to ""
            }
            val rpcMs = currentTimeMillis() - rpcStartMs
            signRpcTotalMs += rpcMs
            logger.i {
                "event=lua_sign_rpc phase=native ms=$rpcMs file=$a sign_n=$callIndex " +
                    "line=$line ep=$episodeNum result=${if (result.isEmpty()) "empty" else "ok"} " +
                    "source=$source"
            }
            result
        }
        // The sign pipeline is finished on failure too; its stats are only logged on success.
        val parsedResult = try {
            val playResult = withContext(luaContext) {
                playUrlResolveUseCase(
                    luaScript,
                    originalUrl,
                    quality,
                    episodeNum,
                    signRpc,
                    injected,
                    sessionContext?.onLuaTiming,
                )
            }
            playResult
        } catch (e: Throwable) {
            signPipeline.finish()
            throw e
        }
        val usage = signPipeline.finish()
        logger.i { "${usage.line()} videoId=$videoId ep=$episodeNum" }
        if (usage.preExchange > 0) {
            logger.i {
                "event=lua_sign_pre_exchange result=${if (usage.preUsed) "hit" else "miss"} " +
                    "ad_pending=${if (usage.preAdPending) 1 else 0} sign_n=${usage.spec} sign_calls=$signInvocationCount " +
                    "videoId=$videoId ep=$episodeNum"
            }
        }
        // Runs after finish() and the usage logs. A cancelled caller gets a CancellationException
        // here instead of a result.
        coroutineContext.ensureActive()
        val luaTotalMs = currentTimeMillis() - luaStartMs
        val parseQualityCount = parsedResult.getOrNull()?.qualityCount ?: 0
        logResolvePhase(
            phase = "lua",
            elapsedMs = luaTotalMs,
            detail = "quality=$quality sign_n=$signInvocationCount sign_ms=$signRpcTotalMs injected=${injected != null} " +
                "ok=${parsedResult.isRight()} multi=$parseQualityCount prewarm=$prewarmStartedByWarm " +
                "sign_hit=$signHitCount sign_join=$signJoinCount",
        )
        LuaResolvePrewarm.firstPlayLuaLine(
            sinceSessionMs = luaTotalMs,
            signOnlyMs = signRpcTotalMs,
            prewarmAtStart = prewarmStartedByWarm,
            detail = LuaResolvePrewarm.FirstPlayDetail(
                trigger = luaPrewarmTrigger,
                gapMs = luaPrewarmMsSinceDone,
                signHit = signHitCount,
                signJoin = signJoinCount,
            ),
        )?.let { line ->
            logger.i { line }
        }

        // A sign fetch error outranks whatever the script produced.
        signLambdaError?.let { return it.left() }
        // A sign skipped because of cancellation is reported as a timeout only when the parse
        // failed. If the script still succeeded, its result is used.
        if (abortSignJoin && parsedResult.isLeft()) {
            logger.w {
                "event=lua_sign_cancelled videoId=$videoId line=$line ep=$episodeNum quality=$quality"
            }
            return PlaybackError.Generic(GenericError.Network.Timeout).left()
        }
        return parsedResult.fold(
            ifLeft = { it.left() },
            ifRight = { parseResult ->
                logger.d { "luaResult: ${LogRedact.text(parseResult.toString())}" }
                val endpoint = when (parseResult) {
                    is ParsedPlayResult.SingleUrl ->
                        RemoteEndpoint(parseResult.playUrl, parseResult.headers)

                    is ParsedPlayResult.MultiQuality -> {
                        // The quality code is matched case-insensitively, falling back to the
                        // first entry. An empty list gives an empty URL, which is left to
                        // ClientParseResultCheck.
                        val selected = parseResult.qualities
                            .find { it.quality.code.equals(quality, ignoreCase = true) }
                            ?: parseResult.qualities.firstOrNull()
                        RemoteEndpoint(selected?.url.orEmpty(), parseResult.headers)
                    }
                }
                val parseLoadError = ClientParseResultCheck.loadErrorOrNull(endpoint.url)
                if (parseLoadError != null) {
                    logger.w {
                        "event=client_parse_not_media videoId=$videoId line=$line ep=$episodeNum " +
                            "quality=$quality problem=${parseLoadError.detail?.causeClass} " +
                            "host=${parseLoadError.detail?.host ?: "-"}"
                    }
                    // fold is inline, so this returns from executeLuaResolve itself.
                    return parseLoadError.left()
                }
                endpoint.right()
            },
        )
    }

    /**
     * 预热 Lua 后依次 prepare 与 resolvePrepared；任一步失败即返回 Left。
     */
    open suspend operator fun invoke(
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality? = null,
        forceRefresh: Boolean = false,
        sourceHint: String? = null,
        lineHint: String? = null,
        allowLocal: Boolean = true,
    ): Either<PlaybackError, ResolvedPlaySource> = either {
        luaPrewarm("resolve")
        // bind stops on Left, so resolvePrepared runs only after a successful prepare. Prewarm has
        // already run either way.
        val prepared = prepare(catalog, key, quality, forceRefresh).bind()
        resolvePrepared(prepared, catalog, key, quality, forceRefresh, sourceHint, lineHint, allowLocal).bind()
    }

    /**
     * signBridge：以单次 runBlocking 跑一次服务器签名并累计阻塞耗时；
     * 被取消时标记后继续抛出 CancellationException。
     */
    private fun runLuaSign(
        pulseBeforeCount: Ref.IntRef,
        job: Job?,
        didBlockRef: Ref.BooleanRef,
        owner: PlaybackDiagnosticSessionElement?,
        injectedHttps: List<InjectedHttp>?,
        suid: String,
        siteId: String,
        timeOutMs: Int,
        innerSuid: String,
        prewarmScript: String,
        luaVipToken: String?,
        pipeline: LuaSignPipeline?,
        pulseLastAfter: Ref.IntRef,
        pulseAfterCount: Ref.IntRef,
        ownerRef: Ref.ObjectRef<Any?>,
        serverSignBlockingMsRef: Ref.LongRef,
        action: String,
        paramsJson: String,
    ): String {
        val t0 = currentTimeMillis()
        // Counted before the try, so every attempt is included, even ones later cancelled.
        pulseBeforeCount.element++
        return try {
            // on-main 监控：server_sign bridge 入口
            reportLuaBlockingOnMain("server_sign")
            // 有 job 时随 job 取消，否则用空上下文
            val context: CoroutineContext = job ?: EmptyCoroutineContext
            // This blocks the calling thread until signBridge returns. When job is present, its
            // cancellation ends the wait with a CancellationException.
            val sign = runBlocking(context) {
                signBridge(
                    owner, action, paramsJson, injectedHttps,
                    suid, siteId, timeOutMs, innerSuid, prewarmScript, luaVipToken,
                    pipeline, pulseLastAfter, pulseAfterCount, ownerRef,
                )
            }
            // 累计签名阻塞墙钟（成功与失败都计入）
            serverSignBlockingMsRef.element += currentTimeMillis() - t0
            // Failure is rethrown only after the elapsed time is recorded. A cancelled run skips
            // that accounting and leaves through the catch.
            sign.getOrThrow()
        } catch (e: CancellationException) {
            // 取消：标记后继续抛出 CancellationException。
            didBlockRef.element = true
            throw e
        }
    }

    /**
     * injected 收敛分流：判 injected 是否能直接收敛为 single-GET 结果。
     *
     * 命中条件（全满足，否则 null）：
     * 1. [action] 是 `get_api_url`（忽略大小写）。
     * 2. `injected != null`。
     * 3. 恰有唯一 GET [InjectedHttp]。
     * 4. 该形状 `bodyDecodedWithoutLoss` 为 true。
     * 5. URL 非空白。
     *
     * [version] 的 `new-` 前缀映射 `is_new_api`。
     *
     * 返回含 `api_url`、`is_new_api` 与可选 headers 的 JSON。
     */
    internal fun injectedSignResult(
        action: String,
        version: String,
        injected: List<InjectedHttp>?,
    ): String? {
        // 仅 get_api_url 收敛。
        if (!action.equals("get_api_url", ignoreCase = true)) return null
        if (injected == null) return null

        // Non-GET entries are ignored. An empty list, no GET, or two GETs all end in null below.
        val getHttps = injected.filter { it.method.equals("GET", ignoreCase = true) }
        // 唯一 GET 才收敛。
        if (getHttps.size != 1) return null
        val http = getHttps.first()

        // 有损形状不收敛。
        if (!http.bodyDecodedWithoutLoss) return null

        val apiUrl = http.url
        if (apiUrl.isBlank()) return null

        // Unlike the action check, this is case-sensitive: "new-2" gives true, "New-2" gives
        // false.
        val isNewApi = version.startsWith("new-")
        // { "api_url": <url>, "is_new_api": <bool> }（+ 可选 headers）。
        return buildString {
            append('{')
            append("\"api_url\":")
            // Encoding through Json escapes quotes and backslashes in the URL, which plain appends
            // would not.
            append(Json.encodeToString(JsonElement.serializer(), JsonPrimitive(apiUrl)))
            append(",\"is_new_api\":")
            append(if (isNewApi) "true" else "false")
            if (http.headers.isNotEmpty()) {
                append(",\"headers\":")
                val headersObj = http.headers.mapValues { (_, v) ->
                    JsonPrimitive(v) as JsonElement
                }
                // Header names and values are escaped the same way. An empty map leaves the key
                // out, e.g. {"api_url":"/a","is_new_api":true}.
                append(Json.encodeToString(JsonElement.serializer(), JsonObject(headersObj)))
            }
            append('}')
        }
    }

    private fun localAvailability(source: PlaybackSource): LocalAvailability =
        localAvailabilityOf(source, plainLocalPlaybackSupported)

    private fun localLookupLine(
        key: EpisodeKey,
        episodeNum: Int,
        quality: VideoQuality,
        cached: CachedEpisodeEntry?,
        source: PlaybackSource?,
        availability: LocalAvailability?,
    ): String {
        val base =
            "video=${key.videoId} ep=$episodeNum q=${quality.code} player=${key.playerCode}"
        // Branch order decides the single reason reported: an entry with no source is
        // "not-completed" before availability is checked, and a missing file is reported before
        // incompleteness.
        return when {
            // The padding makes "cache-miss" and "cache-hit" both 12 characters, so the fields
            // after them line up.
            cached == null -> "cache-miss  $base reason=no-entry"
            source == null ->
                "cache-miss  $base reason=not-completed partId=${cached.partId} status=${cached.status}"
            availability == LocalAvailability.MISSING_FILE ->
                "cache-miss  $base reason=file-missing partId=${cached.partId} kind=${source::class.simpleName}"
            availability == LocalAvailability.UNSUPPORTED_PLATFORM ->
                "cache-miss  $base reason=unsupported-platform partId=${cached.partId} kind=${source::class.simpleName}"
            cached.isIncomplete ->
                "cache-miss  $base reason=incomplete partId=${cached.partId} missingSegments=${cached.missingSegmentIndices.size}"
            else -> "cache-hit   $base partId=${cached.partId} kind=${source::class.simpleName}"
        }
    }

    private suspend fun logResolveOutcome(
        key: EpisodeKey,
        episodeNum: Int,
        option: ResolvedQualityOption,
        playable: Playable,
    ) {
        logger.i {
            "resolve-out video=${key.videoId} ep=$episodeNum " +
                "q=${option.quality.code} kind=${playable::class.simpleName}"
        }
        // The cache probe runs only for remote playback. It lists what is cached for the video to
        // show why no local source was used.
        if (playable is Playable.Remote) {
            // A video id that does not parse skips the probe silently.
            val videoIdLong = VideoIdParser.parseOrNull(key.videoId) ?: return
            val caches = cachedPlayRepository.listCachesByVideo(videoIdLong).getOrElse { error ->
                logger.w {
                    "记录远端播放降级信息时读取缓存失败: videoId=${key.videoId}, episodeNum=$episodeNum, error=$error"
                }
                // A failed cache listing is logged and treated as empty, so logging never fails
                // the resolve.
                emptyList()
            }
            // Kermit runs this lambda only when debug is enabled, but the repository query above
            // always runs.
            logger.d {
                if (caches.isEmpty()) {
                    "cache-probe video=${key.videoId} parts=[]"
                } else {
                    caches.joinToString(prefix = "cache-probe video=${key.videoId} parts=[", postfix = "]") {
                        "(ep=${it.episodeNum},q=${it.quality.code},player=${it.playerCode},status=${it.status})"
                    }
                }
            }
        }
    }

    internal fun logResolvePhase(
        phase: String,
        elapsedMs: Long,
        detail: String,
    ) {
        logger.i { "event=resolve_phase phase=$phase ms=$elapsedMs $detail" }
    }

    /**
     * 远程解析：先在目录中定位剧集（找不到则以错误结束），再在子协程作用域内按所选质量解析出播放源。
     */
    private suspend fun resolveFromRemote(
        catalog: PlayCatalog,
        key: EpisodeKey,
        qualityResult: QualityListResult,
        quality: VideoQuality?,
        videoId: String,
        adSignature: String?,
        forceRemote: Boolean,
        adToken: String?,
    ): Either<PlaybackError, ResolvedPlaySource> = either {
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
                qualityResult,
                key,
                null,
                quality,
                episodeNum,
                videoId,
                playerCode,
                adSignature,
                adToken,
                episodeName,
                false,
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
        id: String,
        code: String,
        sourceName: String?,
        locationHref: String?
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

    open suspend fun resolvePrepared(
        source: PreparedPlaySource,
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality? = null,
        forceRefresh: Boolean = false,
        sourceHint: String? = null,
        fallbackHint: String? = null,
        allowLocal: Boolean = true,
    ): Either<PlaybackError, ResolvedPlaySource> =
        // allowLocal enriches the options with local cache; otherwise the selected remote option plays.
        resolvePreparedInternal(
            source, catalog, key, quality,
            useSelectedQuality = !allowLocal,
            videoId = key.videoId,
            adSignature = null,
            forceRemote = forceRefresh,
            adToken = null,
        )

    /** loadEpisode: lazy — only invoked when an AVAILABLE+complete local row needs stale-checking. */
    private suspend fun resolveLocalQuality(
        option: ResolvedQualityOption,
        key: EpisodeKey,
        index: Int,
        loadEpisode: suspend () -> Episode?,
        onStale: () -> Unit,
    ): ResolvedQualityOption {
        // An unparseable videoId skips the cache lookup and returns the option unchanged.
        val videoId = VideoIdParser.parseOrNull(key.videoId) ?: return option

        val entry = getLocalEpisodeCache(
            videoId,
            index,
            option.quality,
            key.playerCode,
        )

        val localSource = entry?.playbackSource
        // 判定本地可用性：
        //   MISSING_FILE → entry 引用的物理文件已被清理 — 不能用作播放源
        //   AVAILABLE    → 下载完成的本地文件，可直接作为播放源
        //   null         → 退化为远端播放
        val localAvailability = localSource?.let { localAvailability(it) }
        // The message lambda is built only when debug logging is enabled.
        logger.d {
            localLookupLine(
                key,
                index,
                option.quality,
                entry,
                localSource,
                localAvailability,
            )
        }

        // 命中但物理文件不在了 → 删除这条缓存记录；删除失败只记日志
        if (entry != null && localAvailability == LocalAvailability.MISSING_FILE) {
            // A purge failure is only logged and never aborts resolution; a MISSING_FILE entry
            // always falls through to the remote option.
            runCatching { cachedPlayRepository.purgeStale(entry.partId) }
                .onFailure {
                    logger.w { "purge stale-entry partId=${entry.partId} failed: ${it.message}" }
                }
        }

        // AVAILABLE 且完整时按需加载剧集，校验下载身份是否已过期；过期则调起 onStale 并退回原选项。
        if (entry != null && localAvailability == LocalAvailability.AVAILABLE && !entry.isIncomplete) {
            // This is the only call to loadEpisode, so the episode is fetched only for an
            // AVAILABLE, complete local entry.
            val episode = loadEpisode()
            // A stale download identity keeps the remote option and reports through onStale
            // instead of playing the local file; the entry is not purged here.
            if (episode != null && identityGuard.isStale(entry, episode)) {
                onStale()
                return option
            }
        }

        // 仅 AVAILABLE 且完整的本地条目才作为播放源写入选项。
        val hasCache = entry != null && localAvailability == LocalAvailability.AVAILABLE && !entry.isIncomplete
        // An incomplete or absent entry is neither purged nor used, so the option passes through
        // untouched.
        return if (hasCache) {
            option.copy(
                localSource = localSource,
                localPartId = entry.partId,
            )
        } else {
            option
        }
    }

    /** 快照模式：[quality] / [resolveUseInlineRes] 显式传入。 */
    suspend fun resolvePrepared(
        catalog: PlayCatalog,
        key: EpisodeKey,
        input: PlaySessionInput,
        quality: VideoQuality?,
        resolveUseInlineRes: Boolean? = null,
    ): Either<PlaybackError, ResolvedPlaySource> = resolvePreparedInternal(
        source = PreparedPlaySource.Remote(
            qualityResult = qualityResultForResolve(
                catalog = catalog,
                input = input,
                quality = quality,
                quiet = false,
                resolveUseInlineRes = resolveUseInlineRes,
            ),
            quality = quality,
        ),
        catalog = catalog,
        key = key,
        quality = quality ?: VideoQualityRules.DEFAULT_QUALITY,
        useSelectedQuality = false,
        videoId = input.request.videoId,
        adSignature = input.request.adSignature,
        forceRemote = true,
        adToken = presetAdToken(input),
    )

    /** 若已有可播块则复用，否则现解。 */
    suspend fun resolveWithPresetToken(
        catalog: PlayCatalog,
        key: EpisodeKey,
        input: PlaySessionInput,
        forceRefresh: Boolean,
    ): Either<PlaybackError, ResolvedPlaySource> {
        // Quality is left null here; the quality actually played is picked later from the resolved
        // options by selectedQualityIndex.
        val qualityResult = qualityResultForResolve(
            catalog = catalog,
            input = input,
            quality = null,
            quiet = true,
        )
        // forceRefresh both skips reuse of an existing playable block and is passed on as
        // forceRemote; the ad token comes from settings, not presetAdToken.
        return resolvePreparedInternal(
            source = resolvedOrRemotePlaySource(
                playResults = input.playResults,
                selectedQualityIndex = input.selectedQualityIndex,
                forceRemote = forceRefresh,
                qualityResult = qualityResult,
            ),
            catalog = catalog,
            key = key,
            quality = VideoQualityRules.DEFAULT_QUALITY,
            useSelectedQuality = true,
            videoId = input.request.videoId,
            adSignature = input.request.adSignature,
            forceRemote = forceRefresh,
            adToken = input.settings.adToken,
        )
    }

    private suspend fun resolvePreparedInternal(
        source: PreparedPlaySource,
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality?,
        useSelectedQuality: Boolean,
        videoId: String,
        adSignature: String?,
        forceRemote: Boolean,
        adToken: String?,
    ): Either<PlaybackError, ResolvedPlaySource> = either {
        // A Ready source is returned as is, with no remote call, so forceRemote and adToken have
        // no effect on it.
        when (source) {
            is PreparedPlaySource.Ready -> source.source
            is PreparedPlaySource.Remote -> {
                val resolved = resolveFromRemote(
                    catalog = catalog,
                    key = key,
                    qualityResult = source.qualityResult,
                    quality = quality,
                    videoId = videoId,
                    adSignature = adSignature,
                    forceRemote = forceRemote,
                    adToken = adToken,
                ).bind()
                if (useSelectedQuality) {
                    // The playable is rebuilt from the selected option's URL and headers, so
                    // playback follows selectedQualityIndex rather than the default quality.
                    val selectedQuality = resolved.qualityOptions[resolved.selectedQualityIndex]
                    resolved.copy(
                        currentPlayable = Playable.Remote(selectedQuality.playUrl, selectedQuality.headers),
                    )
                } else {
                    // Snapshot path only: a missing episode ends the either with the catalog's
                    // error before enriching.
                    val episodeContext = catalog.getEpisodeOrError(
                        key.playerCode,
                        key.episodeName,
                        key.episodeNum,
                    ).bind()
                    enrichWithLocal(resolved, key, episodeContext.episodeNum)
                }
            }
        }
    }

    /**
     * 提前把顶层集入口参数签名以 [LuaSignCache.Key] 交给 [pipeline] 投机执行；
     * 未启用、带注入请求、预取中、预测参数为空或入口无需签名时跳过。
     */
    private suspend fun speculateEntrySign(
        pipeline: LuaSignPipeline,
        entryUrl: String,
        entryBody: String,
        episodeNum: Int,
        videoId: String,
        code: String,
        adSignature: String?,
        adToken: String?,
        cacheTag: String?,
        injected: List<InjectedHttp>?,
    ) {
        // A disabled pipeline returns without recording a reason; every later exit records one
        // through skip.
        if (!pipeline.enabled) return
        if (injected != null) return pipeline.skip("injected")
        if (isResolvePrefetch()) return pipeline.skip("prefetch")
        // Nothing to sign when the predicted params are blank.
        val params = predictedEntrySignParams(entryBody)
        if (params.isBlank()) return pipeline.skip("blank_source")
        // A null action means the entry URL needs no param signature.
        val action = entryParamSignAction(entryUrl) ?: return pipeline.skip("no_entry_param_sign")
        pipeline.speculate(
            LuaSignCache.Key(videoId, code, episodeNum, action, params, adToken, adSignature, cacheTag),
        ) {
            // The key holds every sign argument plus cacheTag, so a result is reused only for
            // identical inputs. The key lists adToken before adSignature, the reverse of sign's
            // order.
            playbackResolveRepository.sign(videoId, code, episodeNum, action, params, adSignature, adToken)
        }
    }

    /**
     * Starts the Lua entry signing ahead of the exchange, based on a prefetched original URL hint.
     * Returns the launched pipeline, or null when no speculative sign is started.
     */
    internal suspend fun startPreExchangeSign(
        quality: String,
        episodeNum: Int,
        videoId: String,
        code: String,
        adSignature: String?,
        adToken: String?,
        existingSignedInput: String?,
    ): LuaSignPipeline? {
        // An input that is already signed leaves nothing to speculate on.
        if (existingSignedInput != null) return null
        // No speculative sign is started from inside a prefetch resolve.
        if (isResolvePrefetch()) return null
        val context = signPipelineContext ?: return null
        val identity = signIdentity()
        val hint = prefetchHint.peek(
            PrefetchOriginalUrlHint.Key(videoId, code, episodeNum, quality, identity)
        ) ?: return null
        val params = predictedEntrySignParams(hint.originalUrl)
        if (params.isBlank()) return null
        val action = entryParamSignAction(hint.luaScript) ?: return null
        // The memo is consulted only without ad data, because its key holds no ad token or
        // signature and so cannot match an ad-specific sign.
        if (adToken == null && adSignature == null) {
            val memoKey = PrefetchLuaResultMemo.Key(
                videoId,
                code,
                episodeNum,
                quality,
                hint.luaScript,
                hint.originalUrl,
                identity,
            )
            // The prefetch already produced a Lua result for this entry.
            if (prefetchLuaMemo.contains(memoKey)) return null
        }
        val diagnosticElement = currentPlaybackDiagnosticSessionElement()
        // Carries the caller's Job and any diagnostic session element alongside the sign context.
        val pipeline = LuaSignPipeline(
            context + (diagnosticElement ?: EmptyCoroutineContext),
            coroutineContext[Job],
        )
        val key = LuaSignCache.Key(videoId, code, episodeNum, action, params, adToken, adSignature, identity)
        // True when neither ad token nor signature is known yet.
        val adPending = adToken == null && adSignature == null
        val launched = pipeline.speculatePreExchange(key, adPending) {
            playbackResolveRepository.sign(videoId, code, episodeNum, action, params, adSignature, adToken)
        }
        // A pipeline that did not launch is still finished before returning null, so nothing it
        // created is left open and the caller falls back to its normal sign.
        if (!launched) {
            pipeline.finish()
            return null
        }
        logger.i {
            "event=lua_sign_pre_exchange result=launch action=$action ad_pending=$adPending videoId=$videoId" +
                " ep=$episodeNum quality=$quality"
        }
        return pipeline
    }

    /**
     * 本地缓存播放短路:命中就直接返回已缓存的 1-N 档解析结果。
     * 找不到可用的本地缓存返回 null。
     *
     * @param episodeNum 目标集数，只取同集的本地缓存。
     */
    private suspend fun tryResolveLocalOnly(
        key: EpisodeKey,
        episodeNum: Int,
        quality: VideoQuality?,
        strictLocal: Boolean,
        checkIdentity: Boolean,
        online: Boolean,
        onPartResolved: (Long) -> Unit,
    ): ResolvedPlaySource? {
        val videoId = VideoIdParser.parseOrNull(key.videoId) ?: run {
            logger.w { "解析本地播放源跳过：videoId 不是数字 videoId=${key.videoId}" }
            return null
        }
        // A failed cache read is treated like an empty cache, so the method returns null instead
        // of an error.
        val entries = cachedPlayRepository.listCachesByVideo(videoId).getOrElse { error ->
            logger.w {
                "解析本地播放源时读取缓存失败，降级为空列表: videoId=${key.videoId}, episodeNum=$episodeNum, error=$error"
            }
            emptyList()
        }
        val sameEpisode = entries
            .filter {
                it.episodeNum == episodeNum && it.playerCode == key.playerCode &&
                    it.isLocallyPlayable(strictLocal, plainLocalPlaybackSupported)
            }
        // 开启身份校验时，确认缓存仍是当前 playerCode + episodeNum 资源的同代产物；stale 的不参与短路。
        val currentEpisode = if (checkIdentity && sameEpisode.isNotEmpty()) {
            // The guard is only queried when identity checking is on and there are candidates to
            // filter.
            identityGuard.currentEpisode(key.videoId, key.playerCode, episodeNum)
        } else {
            null
        }
        // A null currentEpisode (identity check off, or no current record) keeps every
        // same-episode entry. Otherwise the stale verdict for the current connectivity decides.
        val cached = sameEpisode.filter { entry ->
            currentEpisode == null ||
                !identityGuard.verdict(entry, currentEpisode).run {
                    if (online) staleWhenOnline else staleWhenOffline
                }
        }
        // Offline, when every same-episode cache was dropped as stale, the first entry's partId is
        // still reported before returning null. Online, nothing is reported.
        if (cached.isEmpty()) {
            // 离线时仍把同集首条缓存的 partId 交给调用方。
            if (sameEpisode.isNotEmpty() && !online) onPartResolved(sameEpisode.first().partId)
            return null
        }
        val options = cached
            .sortedBy { it.quality.code }
            .map { entry ->
                ResolvedQualityOption(
                    quality = entry.quality,
                    playUrl = "",
                    localSource = entry.playbackSource,
                    localPartId = entry.partId,
                    parseMode = ResolvedParseMode.Local,
                )
            }
        // A requested quality is matched by code; if it is absent or not cached, the last option
        // is chosen, which after the ascending sort is the highest code. For example, cached codes
        // [1, 3, 5] with 4 requested give index 2. cached is non-empty here, so size - 1 is a
        // valid index.
        val selectedIndex = quality
            ?.let { q -> options.indexOfFirst { it.quality.sameCodeAs(q) }.takeIf { it >= 0 } }
            ?: (options.size - 1)
        val selected = options[selectedIndex]
        val playable = selected.toPlayable()
        logger.i {
            "resolve-out video=${key.videoId} ep=$episodeNum q=${selected.quality.code} " +
                "kind=${playable::class.simpleName} (local-short-circuit)"
        }
        val autoMode = qualitySelectionHelper.getPreferredQuality(key.videoId)
        val tenantDefaultQualityReady = qualitySelectionHelper.tenantDefaultQualityReady()
        return ResolvedPlaySource(
            qualityOptions = options,
            selectedQualityIndex = selectedIndex,
            currentPlayable = playable,
            autoQuality = qualitySelectionHelper.autoQualityEnabled() && QualitySelectionHelper.isAutoMode(
                autoMode,
                qualitySelectionHelper.tenantDefaultQuality(),
                tenantDefaultQualityReady,
            ),
            autoQualityDecided = QualitySelectionHelper.isAutoModeDecided(
                autoMode,
                tenantDefaultQualityReady,
            ),
        )
    }

    /**
     * Resolves a play source: local-only players use the local cache alone; other players
     * try the local source first (unless [strictLocal]), then the remote quality list,
     * and fall back to the local source when the remote lookup fails.
     */
    private suspend fun prepareInternal(
        catalog: PlayCatalog,
        key: EpisodeKey,
        requestedQuality: VideoQuality?,
        strictLocal: Boolean,
        source: String?,
    ): Either<PlaybackError, PreparedPlaySource> = either {
        val player = catalog.getPlayerOrError(key.playerCode).bind()
        val episode = catalog.getEpisodeOrError(key.playerCode, key.episodeName, key.episodeNum).bind()
        if (player.isLocalOnly) {
            // Strict mode for a local-only player fails before any cache lookup, because such a
            // player has no remote source.
            if (strictLocal) {
                raise(
                    PlaybackError.Load.LocalSourceFailed(
                        partId = -1L,
                        reason = "本地独有源无在线兜底",
                    ),
                )
            }
            // A cache miss raises a not-cached failure; a local-only player has no online source, so
            // staleness is judged as offline.
            val localSrc = tryResolveLocalOnly(
                key,
                episode.episodeNum,
                requestedQuality,
                strictLocal = false,
                checkIdentity = true,
                online = false,
                onPartResolved = {},
            ) ?: raise(
                PlaybackError.Load.LocalSourceFailed(
                    partId = -1L,
                    reason = "本地缓存不可用: ${episode.episodeName}",
                    notCached = true,
                ),
            )
            return@either PreparedPlaySource.Ready(localSrc)
        }

        // Unless strict, a local hit returns here without any network lookup.
        if (!strictLocal) {
            tryResolveLocalOnly(key, episode.episodeNum, requestedQuality, false, true, true) {}
                ?.let { return@either PreparedPlaySource.Ready(it) }
        }

        // Both outcomes of the lookup are timed from this point and logged with an ok flag before
        // the result is folded.
        val qualityStart = currentTimeMillis()
        // On remote failure a non-strict call retries local, judging staleness as offline.
        // If a same-episode local part was dropped as stale, and the remote error is a plain load
        // failure, the stale-source error carries that part id. Otherwise the remote error is raised unchanged.
        // An empty quality list raises NoAvailable.
        playbackResolveRepository.getQualities(
            sourceId = key.videoId,
            playerCode = key.playerCode,
            episodeNum = episode.episodeNum,
            source = source,
        ).onRight { logResolvePhase("qualities", currentTimeMillis() - qualityStart, "ok=true") }
            .onLeft { logResolvePhase("qualities", currentTimeMillis() - qualityStart, "ok=false") }
            .fold(
                ifLeft = { err ->
                    if (strictLocal) raise(err)
                    var localUnitId: Long? = null
                    val localSrc = tryResolveLocalOnly(
                        key,
                        episode.episodeNum,
                        requestedQuality,
                        strictLocal = false,
                        checkIdentity = true,
                        online = false,
                        onPartResolved = { u -> localUnitId = u },
                    ) ?: raise(
                        localUnitId
                            ?.takeIf { err.isPlainLoadFailure() }
                            ?.let { uid ->
                                PlaybackError.Load.LocalSourceFailed(
                                    partId = uid,
                                    reason = "local_source_changed: ${err.message}",
                                    staleSource = true,
                                )
                            }
                            ?: err,
                    )
                    PreparedPlaySource.Ready(localSrc)
                },
                ifRight = { qualityList ->
                    if (qualityList.qualities.isEmpty()) raise(PlaybackError.Quality.NoAvailable)
                    PreparedPlaySource.Remote(qualityList)
                },
            )
    }
}

/** A remote failure that is no login, ad, membership or quality requirement. */
private fun PlaybackError.isPlainLoadFailure(): Boolean = this is PlaybackError.Load || this is PlaybackError.Generic
