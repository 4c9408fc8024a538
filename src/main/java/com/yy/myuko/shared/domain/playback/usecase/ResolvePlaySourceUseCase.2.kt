package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.platform.LogRedact
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.playback.ClientParseResultCheck
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.InjectedHttp
import com.yy.myuko.shared.domain.playback.model.ParsedPlayResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext

open class ResolvePlaySourceUseCase(
    private val playUrlResolveUseCase: PlayUrlResolveUseCase,
    private val signPipelineContext: CoroutineContext?,
    private val signIdentity: () -> String,
    private val luaContext: CoroutineContext,
    private val logger: Logger,
) {

    private suspend fun executeLuaResolve(
        luaScript: String,
        originalUrl: String,
        quality: String,
        episodeNum: Int,
        videoId: String,
        line: String,
        signArgA: String,
        signArgB: String,
        injected: List<InjectedHttp>?,
        signSession: LuaSignPipeline?,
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
            rootJob = signPipelineContext?.plus(sessionContext ?: EmptyCoroutineContext),
            parentJob = callerCoroutineJob,
        )
        // The entry sign is started before the script runs, so its result may already be pending
        // when the first signRpc call arrives.
        speculateEntrySign(
            pipeline = signPipeline,
            luaScript = luaScript,
            originalUrl = originalUrl,
            episodeNum = episodeNum,
            videoId = videoId,
            line = line,
            signArgA = signArgA,
            signArgB = signArgB,
            identity = pipelineNamespace,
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
            ms = luaTotalMs,
            details = "quality=$quality sign_n=$signInvocationCount sign_ms=$signRpcTotalMs injected=${injected != null} " +
                "ok=${parsedResult.isRight()} multi=$parseQualityCount prewarm=$prewarmStartedByWarm " +
                "sign_hit=$signHitCount sign_join=$signJoinCount",
        )
        LuaResolvePrewarm.firstPlayLuaLine(
            luaUseCaseMs = luaTotalMs,
            rpcMs = signRpcTotalMs,
            prewarmState = prewarmStartedByWarm,
            detail = LuaResolvePrewarm.FirstPlayDetail(
                triggerLabel = luaPrewarmTrigger,
                msSinceDone = luaPrewarmMsSinceDone,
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
                        RemoteEndpoint(selected?.playUrl.orEmpty(), parseResult.headers)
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
}
