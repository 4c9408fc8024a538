package com.yy.myuko.shared.domain.playback.usecase

import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.isResolvePrefetch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

class ResolvePlaySourceUseCase(
    private val playbackResolveRepository: PlaybackResolveRepository,
    private val signPipelineContext: CoroutineContext?,
    private val signIdentity: () -> String,
    private val prefetchLuaMemo: PrefetchLuaResultMemo<RemoteEndpoint>,
    private val prefetchHint: PrefetchOriginalUrlHint,
    private val logger: Logger,
) {

    /**
     * Starts the Lua entry signing ahead of the exchange, based on a prefetched original URL hint.
     * Returns the launched pipeline, or null when no speculative sign is started.
     */
    private suspend fun startPreExchangeSign(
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
}
