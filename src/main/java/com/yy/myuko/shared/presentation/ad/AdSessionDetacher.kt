/*
 * Runs an ad session so that the caller waits only a bounded time before showing, while the
 * session itself runs in a separate supervisor scope and can outlive the caller. run starts
 * launchSession on that scope. launchSession races the session against the pre-show wall clock, an
 * optional early-release handshake and an optional load-phase cap, then maps the winner to a
 * PreShowOutcome. If the clock runs out for a committed session, the foreground state decides
 * whether waiting goes on in 500 ms steps. committedIds is the shared state: markShowCommitted
 * adds an id, run reads it when the caller is cancelled, and launchSession removes it when it
 * ends.
 */
package com.yy.myuko.shared.presentation.ad

import arrow.core.Either

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select

/**
 * 广告会话脱钩协调器：会话跑在独立的会话作用域（父作用域 Job 之下的 SupervisorJob），
 * 调用方只做有界等待；调用方取消时，已提交展示的会话继续跑完，未提交的会话随之取消。
 */
class AdSessionDetacher(
    parentScope: CoroutineScope,
    /** 展示前等待上限。 */
    private val preShowTimeoutMs: Long,
    /** 当前前后台状态，读取失败按 [AdForegroundState.Unknown] 处理。 */
    private val adForegroundState: () -> AdForegroundState,
    /** 前后台状态未知时的兜底读取，读取失败按 `false` 处理。 */
    private val adForegroundTracked: () -> Boolean,
) {

    private val log = logger("AdSessionDetacher")

    /**
     * The SupervisorJob is parented to the parent scope's job, so cancelling the parent cancels
     * every session, but one session failing does not cancel the others or the parent.
     */
    private val sessionScope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job))

    /** 已提交展示的 correlationId 集合。 */
    private val committedIds = MutableStateFlow<Set<String>>(emptySet())

    /** 提交展示：把 [correlationId] 记入已提交集合，调用方随后取消时会话不再被取消。 */
    fun markShowCommitted(correlationId: String) {
        // Adding an id that is already present leaves the set unchanged; launchSession removes the
        // id again when its block ends.
        committedIds.update { it + correlationId }
    }

    /**
     * 驱动一次会话：会话在 [sessionScope] 上执行，结果返回给调用方；
     * 会话结束时（无论调用方是否仍在等待）以结果回调 [onDetachedComplete]，会话异常结束时传 `null`。
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun run(
        correlationId: String,
        containerShownSignal: Flow<String>,
        timeoutResult: Either<AdError, AdSuccess>,
        earlyRelease: AdEarlyRelease?,
        loadPhaseCap: AdLoadPhaseCap?,
        timeoutResultOf: suspend () -> Either<AdError, AdSuccess>,
        onDetachedComplete: (Either<AdError, AdSuccess>?) -> Unit,
        session: suspend () -> Either<AdError, AdSuccess>,
    ): Either<AdError, AdSuccess> {
        val work = launchSession(
            correlationId, containerShownSignal, timeoutResult, timeoutResultOf, earlyRelease, loadPhaseCap, session,
        )
        // Runs once the deferred completes, whether or not the caller is still awaiting; normal
        // completion passes the result, and failure or cancellation passes null.
        work.invokeOnCompletion { cause ->
            val result = if (cause == null) work.getCompleted() else null
            // 回调抛出不得影响会话
            runCatching { onDetachedComplete(result) }
        }
        try {
            return work.await()
        } catch (e: CancellationException) {
            // Caller cancellation arrives here: a committed session keeps running detached, and an
            // uncommitted one is cancelled so it does not outlive its caller.
            if (correlationId in committedIds.value) {
                log.i { "调用方已退出但广告已提交展示,会话脱钩收尾: correlationId=$correlationId" }
            } else {
                work.cancel()
            }
            throw e
        }
    }

    /**
     * Returns the outer deferred that run awaits; because it runs on sessionScope, caller
     * cancellation reaches it only through the explicit cancel in run.
     */
    private fun launchSession(
        correlationId: String,
        containerShownSignal: Flow<String>,
        timeoutResult: Either<AdError, AdSuccess>,
        timeoutResultOf: suspend () -> Either<AdError, AdSuccess>,
        earlyRelease: AdEarlyRelease?,
        loadPhaseCap: AdLoadPhaseCap?,
        session: suspend () -> Either<AdError, AdSuccess>,
    ): Deferred<Either<AdError, AdSuccess>> = sessionScope.async {
        // 有提前放行或加载期上限时会话挂在会话作用域上，放行后可在后台继续结算
        val work = if (earlyRelease != null || loadPhaseCap != null) {
            // This work is launched on sessionScope rather than as a child, so the outer deferred
            // can complete with timeoutResult while the work keeps settling.
            sessionScope.async { session() }
        } else {
            // As a plain child, the outer deferred cannot complete until this work finishes or is
            // cancelled.
            async { session() }
        }
        var released = false
        try {
            // Null means preShowTimeoutMs ran out before any branch produced an outcome; the
            // early-release handshake also counts against this limit.
            val preShowInTime = withTimeoutOrNull(preShowTimeoutMs) {
                coroutineScope {
                    // This completes only when the cap expires; while the load stays alive in time
                    // it suspends forever, so its select branch never wins.
                    val capExpired = loadPhaseCap?.let { cap -> async { awaitLoadPhaseCapExpired(correlationId, cap) } }
                    val shown = async { containerShownSignal.first { it == correlationId } }
                    try {
                        // Abandoned releases at once; Proceed and NoAnswer fall through to the
                        // select, which still waits for the session, the shown signal or the cap.
                        if (earlyRelease != null &&
                            awaitEarlyRelease(correlationId, containerShownSignal, earlyRelease, work) ==
                            EarlyReleaseVerdict.Abandoned
                        ) {
                            PreShowOutcome.ReleasedEarly
                        } else {
                            select<PreShowOutcome> {
                                work.onJoin { PreShowOutcome.StartedOrFinished }
                                shown.onAwait { PreShowOutcome.StartedOrFinished }
                                if (capExpired != null) capExpired.onAwait { PreShowOutcome.ReleasedEarly }
                            }
                        }
                    } finally {
                        // Both helpers may be suspended forever, so they are cancelled here, or
                        // coroutineScope would never return.
                        capExpired?.cancel()
                        shown.cancel()
                    }
                }
            }
            // 到点时只有已提交展示的会话才看前后台
            val foreground = if (preShowInTime == null && correlationId in committedIds.value) {
                readForegroundState()
            } else {
                null
            }
            // Example: on timeout with a committed id and Background, waiting continues; on
            // timeout with an id that was never committed, foreground stays null and the outcome
            // is TimedOut; HostOnTop also gives TimedOut.
            val outcome = when {
                preShowInTime != null -> preShowInTime
                foreground == AdForegroundState.AdOnTop -> {
                    log.i { "展示前墙钟到点但广告页已在前台,继续等展示确认: correlationId=$correlationId" }
                    awaitWhileAdPageOnScreen(correlationId, containerShownSignal, work)
                }
                foreground != null && isNotInForeground(foreground) -> {
                    log.i {
                        "展示前墙钟到点但应用 / 广告页不在前台,不判超时,继续等: correlationId=$correlationId foreground=$foreground"
                    }
                    awaitWhileAdPageOnScreen(correlationId, containerShownSignal, work)
                }
                else -> PreShowOutcome.TimedOut
            }
            when (outcome) {
                PreShowOutcome.TimedOut -> {
                    work.cancel()
                    // Cancellation is rethrown so it is not swallowed as a failure; any other
                    // exception falls back to the precomputed timeoutResult.
                    try {
                        timeoutResultOf()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        log.w { "到点结果现取失败,按原超时结果放行: correlationId=$correlationId ${e::class.simpleName}" }
                        timeoutResult
                    }
                }
                PreShowOutcome.ReleasedEarly -> {
                    released = true
                    settleInBackground(correlationId, work)
                    timeoutResult
                }
                // The shown signal may have won the race, so this can still suspend until the
                // session produces its result.
                PreShowOutcome.StartedOrFinished -> work.await()
            }
        } finally {
            // Without this, detached work that was not released would keep running after this
            // block ends or is cancelled.
            if ((earlyRelease != null || loadPhaseCap != null) && !released) {
                work.cancel()
            }
            // Clearing the id means a later session that reuses it starts uncommitted.
            committedIds.update { it - correlationId }
        }
    }

    private suspend fun awaitEarlyRelease(
        correlationId: String,
        containerShownSignal: Flow<String>,
        earlyRelease: AdEarlyRelease,
        work: Deferred<Either<AdError, AdSuccess>>,
    ): EarlyReleaseVerdict = coroutineScope {
        // Any of the three signals (session done, load started, shown) arriving before afterMs
        // gives Proceed.
        val alive = async { earlyRelease.awaitLoadStarted() }
        val shown = async { containerShownSignal.first { it == correlationId } }
        try {
            val inTime = withTimeoutOrNull(earlyRelease.afterMs) {
                select<Unit> {
                    work.onJoin {}
                    alive.onAwait {}
                    shown.onAwait {}
                }
            } != null
            if (inTime) {
                EarlyReleaseVerdict.Proceed
            } else {
                // This is started before requestAbandon is called, so the acknowledgement is
                // already being awaited when the request goes out.
                val abandoned = async { earlyRelease.awaitAbandonAck() }
                try {
                    log.i {
                        "广告展示前限时已到,请渲染宿主放弃加载: correlationId=$correlationId afterMs=${earlyRelease.afterMs}"
                    }
                    earlyRelease.requestAbandon()
                    // 请求放弃后最多再等 500ms 的答复
                    withTimeoutOrNull(500L) {
                        // A late session result, load start or shown signal still wins over
                        // abandoning; with no answer within 500 ms the verdict is NoAnswer.
                        select<EarlyReleaseVerdict> {
                            work.onJoin { EarlyReleaseVerdict.Proceed }
                            alive.onAwait { EarlyReleaseVerdict.Proceed }
                            shown.onAwait { EarlyReleaseVerdict.Proceed }
                            abandoned.onAwait { EarlyReleaseVerdict.Abandoned }
                        }
                    } ?: EarlyReleaseVerdict.NoAnswer
                } finally {
                    abandoned.cancel()
                }
            }
        } finally {
            alive.cancel()
            shown.cancel()
        }
    }

    /** 加载期上限到点时上报并返回；加载在上限内存活则一直挂起。 */
    private suspend fun awaitLoadPhaseCapExpired(correlationId: String, cap: AdLoadPhaseCap) {
        val startedAtMs = cap.nowMs()
        var loadStartedAtMs: Long? = null
        // The timeout covers both the load starting and the load staying alive; only finishing
        // both within capMs avoids reporting a hit.
        val aliveInTime = coroutineScope {
            withTimeoutOrNull(cap.capMs) {
                cap.awaitLoadStarted()
                loadStartedAtMs = cap.nowMs()
                cap.awaitAlive()
            } != null
        }
        // Example: the wait starts at 1000, the load starts at 1300 and a cap of 2000 expires at
        // 3000, giving an elapsed time of 1700; if the load never started, the elapsed time is
        // counted from 1000 and is 2000.
        if (!aliveInTime) {
            val hit = AdLoadCapHit(
                correlationId,
                cap.slotCode,
                cap.capMs,
                cap.nowMs() - (loadStartedAtMs ?: startedAtMs),
                cap.totalCapMs,
                cap.startupGate,
            )
            log.i { adGateLoadCapHitLine(hit) }
            // A throwing onCapHit is ignored so that the cap branch still releases the wait.
            runCatching { cap.onCapHit(hit) }
            log.i {
                "广告加载期上限已到,放弃等待并放行: correlationId=$correlationId capMs=${cap.capMs}" +
                    (cap.totalCapMs?.let { " totalCapMs=$it" } ?: "")
            }
            return
        }
        // This never returns normally; the finally in launchSession ends it by cancellation.
        awaitCancellation()
    }

    /**
     * 展示前墙钟到点后继续以 500ms 为步长等待展示或结果；宿主在前台累计 8 秒或总共延长 30 分钟仍无结果，
     * 按展示前超时处理。
     */
    private suspend fun awaitWhileAdPageOnScreen(
        correlationId: String,
        containerShownSignal: Flow<String>,
        work: Deferred<Either<AdError, AdSuccess>>,
    ): PreShowOutcome = coroutineScope {
        val shown = async { containerShownSignal.first { it == correlationId } }
        try {
            var extendedMs = 0L
            // Only consecutive HostOnTop polls count, because any other state resets this to 0, so
            // 16 HostOnTop polls in a row reach 8000 ms.
            var hostOnTopMs = 0L
            var outcome: PreShowOutcome? = null
            while (outcome == null) {
                val settled = withTimeoutOrNull(500L) {
                    select<Unit> {
                        work.onJoin {}
                        shown.onAwait {}
                    }
                }
                if (settled != null) {
                    outcome = PreShowOutcome.StartedOrFinished
                } else {
                    extendedMs += 500L
                    hostOnTopMs = if (readForegroundState() == AdForegroundState.HostOnTop) hostOnTopMs + 500L else 0L
                    // 1800000 ms is 3600 polls of 500 ms; whichever limit is reached first ends
                    // the wait as TimedOut.
                    if (hostOnTopMs >= 8000L || extendedMs >= 1800000L) {
                        log.w {
                            "广告页在前台的继续等待到头仍无结果,按展示前超时处理: correlationId=$correlationId" +
                                " extendedMs=$extendedMs hostOnTopMs=$hostOnTopMs"
                        }
                        outcome = PreShowOutcome.TimedOut
                    }
                }
            }
            outcome
        } finally {
            shown.cancel()
        }
    }

    private fun isNotInForeground(state: AdForegroundState): Boolean = when (state) {
        AdForegroundState.Background -> true
        // For Unknown, the fallback reader decides: true counts as not in foreground, and a
        // throwing reader counts as false, which leads to TimedOut.
        AdForegroundState.Unknown -> runCatching { adForegroundTracked() }.getOrDefault(false)
        AdForegroundState.AdOnTop, AdForegroundState.HostOnTop -> false
    }

    private fun readForegroundState(): AdForegroundState =
        runCatching { adForegroundState() }.getOrDefault(AdForegroundState.Unknown)

    /** 提前放行后让会话在后台最多再结算 5 秒，超时则取消。 */
    private fun settleInBackground(correlationId: String, work: Deferred<Either<AdError, AdSuccess>>) {
        sessionScope.launch {
            // withTimeoutOrNull gives Unit when the join finishes within 5 s, and null otherwise.
            val settled = withTimeoutOrNull(5000L) { work.join() }
            if (settled != null) {
                log.i { "限时放行后的会话已结算完: correlationId=$correlationId" }
            } else {
                log.w { "限时放行后的会话结算超时,取消: correlationId=$correlationId" }
                work.cancel()
            }
        }
    }

    /**
     * Proceed means the load showed progress, Abandoned means the host acknowledged giving up, and
     * NoAnswer means neither happened in time.
     */
    enum class EarlyReleaseVerdict {
        Proceed,
        Abandoned,
        NoAnswer,
    }

    /**
     * launchSession maps StartedOrFinished to awaiting the session, ReleasedEarly to returning
     * timeoutResult with background settling, and TimedOut to cancelling the session and using the
     * timeout result.
     */
    enum class PreShowOutcome {
        StartedOrFinished,
        ReleasedEarly,
        TimedOut,
    }
}
