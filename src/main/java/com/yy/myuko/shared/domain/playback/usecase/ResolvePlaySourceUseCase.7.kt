package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.isResolvePrefetch
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 解析播放源：已就绪源直接复用，否则走远程解析。
 */
class ResolvePlaySourceUseCase(
    private val playbackResolveRepository: PlaybackResolveRepository,
) {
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
        quality: VideoQuality,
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
                        playable = Playable.Remote(selectedQuality.playUrl, selectedQuality.headers),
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

}
