package com.yy.myuko.shared.domain.playback.usecase

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.domain.cache.DownloadIdentityGuard
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.cache.usecase.GetLocalEpisodeCacheUseCase
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.toPlayable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

public open class ResolvePlaySourceUseCase(
    private val qualitySelectionHelper: QualitySelectionHelper,
    private val playUrlResolveUseCase: PlayUrlResolveUseCase,
    private val playbackResolveRepository: PlaybackResolveRepository,
    private val getLocalEpisodeCache: GetLocalEpisodeCacheUseCase,
    private val cachedPlayRepository: CachedPlayRepository,
    private val identityGuard: DownloadIdentityGuard,
    private val luaPrewarm: (String) -> Unit = { trigger ->
        LuaResolvePrewarm.ensureStarted(trigger = trigger)
    },
    // 签名流水线的执行上下文，可为 null。
    private val signPipelineContext: CoroutineContext? = Dispatchers.Default,
    /**
     * 内置 Lua 签名身份指纹的来源。默认 `{ "" }`。
     */
    private val signIdentity: () -> String = { "" },
    /**
     * Lua fetch/parse + transform 的**执行上下文**。
     */
    private val luaContext: CoroutineContext = Dispatchers.Default,
) {
    private val prefetchLuaMemo = PrefetchLuaResultMemo<RemoteEndpoint>()
    private val prefetchHint = PrefetchOriginalUrlHint()
    private val plainLocalPlaybackSupported: Boolean = currentPlatform() is Platform.Android
    private val logger: Logger = thisLogger()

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
        // isLocalPlayback is true if any option reported a local hit, not only the selected one.
        return source.copy(
            qualityOptions = enhanced,
            playable = playable,
            isLocalPlayback = localHit,
        )
    }
}
