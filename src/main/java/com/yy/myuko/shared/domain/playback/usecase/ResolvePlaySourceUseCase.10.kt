package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.ResolvedParseMode
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

open class ResolvePlaySourceUseCase(
    private val qualityHelper: QualitySelectionHelper,
    private val playUrlResolveUseCase: PlayUrlResolveUseCase,
    private val playbackResolveRepository: PlaybackResolveRepository,
    private val getLocalCacheUseCase: GetLocalEpisodeCacheUseCase,
    private val cachedPlayRepository: CachedPlayRepository,
    private val downloadIdentityGuard: DownloadIdentityGuard = DownloadIdentityGuard.None,
    /**
     * Optional "pre-touch the engine frontend" hook. The default is a no-op.
     */
    private val luaPrewarm: (trigger: String) -> Unit = { _ -> },
    /**
     * 默认执行上下文，默认 [Dispatchers.Default]。
     */
    defaultContext: CoroutineContext = Dispatchers.Default,
    /**
     * 宿主提供的 Lua 解析脚本读取器，默认 `{ null }`。
     */
    luaScriptProvider: () -> String? = { null },
    /** IO 段调度上下文，默认 [Dispatchers.IO]。 */
    ioContext: CoroutineContext = Dispatchers.IO,
) {
    // Open so a subclass can report false when plain local playback is not available.
    open val plainLocalPlaybackSupported: Boolean = true

    // debug-only 诊断 override 读取 hook，默认 null。
    private val debugFakeExpiresAtSeconds: () -> Long? = { null }

    private val debugP2pForce: () -> String? = { null }

    private val debugPlayUrl: () -> String? = { null }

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
        // the resolve stage never runs. trialWatch goes to both stages.
        val ctx = prepareInternal(catalog, key, quality, trialBypass, trialWatch).bind()
        // Only the resolve stage receives lineId, chSourcePrefKey and forceRemoteInject, so
        // changing line or source preference does not need a new preparation.
        resolvePreparedInternal(
            ctx,
            catalog,
            key,
            quality,
            trialBypass,
            lineId,
            chSourcePrefKey,
            forceRemoteInject,
            trialWatch,
        ).bind()
    }

    /**
     * Exposes the Lua-engine prewarm hook so a caller can prime it eagerly.
     */
    fun prewarmScriptEngine(trigger: String) {
        // With the default constructor hook this call does nothing, so priming only happens when a
        // real prewarm lambda is injected.
        luaPrewarm(trigger)
    }

    /**
     * Resolves a play source.
     */
    open suspend fun invoke(
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality,
        trialBypass: Boolean,
        lineId: String?,
        chSourcePrefKey: String? = null,
        forceRemoteInject: Boolean = false,
    ): Either<PlaybackError, ResolvedPlaySource> =
        invokeSuspendImpl(catalog, key, quality, trialBypass, lineId, chSourcePrefKey, forceRemoteInject)

    open suspend fun prepare(
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality,
        trialBypass: Boolean,
    ): Either<PlaybackError, PreparedPlaySource> = prepareSuspendImpl(catalog, key, quality, trialBypass)

    // Second half of the prepare/resolve split. invokeForCast passes the same catalog, key,
    // quality and trialBypass to both stages, and separate callers should do the same.
    open suspend fun resolvePrepared(
        source: PreparedPlaySource,
        catalog: PlayCatalog,
        key: EpisodeKey,
        quality: VideoQuality,
        trialBypass: Boolean,
        lineId: String?,
        chSourcePrefKey: String?,
        forceRemoteInject: Boolean,
    ): Either<PlaybackError, ResolvedPlaySource> =
        resolvePreparedSuspendImpl(source, catalog, key, quality, trialBypass, lineId, chSourcePrefKey, forceRemoteInject)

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
}
