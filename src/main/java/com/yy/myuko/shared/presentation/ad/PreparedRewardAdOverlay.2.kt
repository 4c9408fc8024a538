/*
 * Holds at most one prepared reward-ad session at a time and drives it from preload to final
 * result. `preload` creates a `Pending` whose `Handle` callers keep. `show` writes the task code,
 * opens `showClearances` and suspends on the handle's result. `Content` renders an
 * `AdSdkRenderHost` for the current `Pending` only in the one composition that claims its
 * `renderOwner`. The host's result callback completes the handle and clears `pendingState`.
 * Callers must use the handle from the latest `preload`. A handle replaced by a later `preload` or
 * removed by `cancel` fails the identity checks, so `show` returns `Invalidated` for it.
 */
package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import arrow.core.Either

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlotTrace
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.PreparedRewardSession
import com.yy.myuko.shared.domain.ad.TaskReward
import com.yy.myuko.shared.domain.ad.usecase.AdSessionUseCase
import com.yy.myuko.shared.domain.ad.usecase.ReportAdSdkEventUseCase

import kotlin.time.TimeMark

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 承载单个已准备好的激励广告 provider session 的 overlay：预加载、上屏，并把最终结果交还调用方。
 */
open class PreparedRewardAdOverlay(
    private val sessionUseCase: AdSessionUseCase,
    private val adClient: AdClient,
    private val reportEventUseCase: ReportAdSdkEventUseCase,
    private val stuckWatchdogReporter: AdStuckWatchdogReporter = AdStuckWatchdogReporter.noop,
    private val stuckAdOverlayGuard: StuckAdOverlayGuard = StuckAdOverlayGuard.noop,
    private val slotTraceSink: ((String) -> Unit)? = null,
) : OverlayProvider {
    private val log = logger("PreparedRewardAdOverlay")
    private val preloadLog = logger("RewardAdPreload")

    /**
     * Lock for `isReady`, `preload`, `show` and `cancel`, so that the identity check and the write
     * to `pendingState` happen together. The host's result callback runs outside this lock and
     * relies on the atomic `update` instead.
     */
    private val mutex = Any()

    /**
     * Content 中观察到的窗口方向，供外部读取。
     */
    private val _windowOrientation = MutableStateFlow(AdOrientation.Portrait)
    /**
     * Stays Portrait until `Content` first composes. Readers should check
     * `windowOrientationObserved` before trusting it.
     */
    val windowOrientation: StateFlow<AdOrientation> = _windowOrientation.asStateFlow()
    private val _windowOrientationObserved = MutableStateFlow(false)
    val windowOrientationObserved: StateFlow<Boolean> = _windowOrientationObserved.asStateFlow()

    /**
     * 一次预加载的状态：session、对外 Handle、渲染 owner，以及 show 是否已提交。
     */
    class Pending(
        val session: PreparedRewardSession,
        slotTraceSink: ((String) -> Unit)?,
    ) {
        // Starts as Loading with no task code. The result is completed only by the host's result
        // callback, or cancelled by `cancel` or by a replacing `preload`.
        val handle = Handle(
            loadState = MutableStateFlow(PreparedRewardLoadState.Loading),
            taskCode = MutableStateFlow(null),
            result = CompletableDeferred(),
        )
        // The `correlationId` of this request is used three times: as the only show clearance, in
        // the slot trace and in every log line. That lets all of them be tied to one request.
        val request =
            AdRequest(
                slot = TaskReward,
                rewardExtra = null,
                preparedRewardSession = session,
                explicitRequestFromUser = true,
            )
        // While this set is empty the host may preload but not show. `show` fills it with this
        // request's `correlationId`.
        val showClearances = MutableStateFlow<Set<String>>(emptySet())
        // `onFinal` is passed only when a sink exists. Otherwise `AdSlotTrace` keeps its own
        // default.
        val slotTrace =
            if (slotTraceSink == null) {
                AdSlotTrace(
                    slotCode = request.slot.code,
                    correlationId = request.correlationId,
                )
            } else {
                AdSlotTrace(
                    slotCode = request.slot.code,
                    correlationId = request.correlationId,
                    onFinal = slotTraceSink,
                )
            }
        // Holds the `host` token of the composition allowed to render this session, or null while
        // no composition has claimed it.
        val renderOwner = MutableStateFlow<Any?>(null)
        // Set by the host's `onShowCommitted`. Once true, a departing owner no longer releases its
        // claim, so the session is never handed to another screen.
        val showCommitted = MutableStateFlow(false)
    }

    /**
     * Null means nothing is preloaded, and `Content` then renders only the orientation effect.
     */
    private val pendingState = MutableStateFlow<Pending?>(null)

    override val deferWhileGated: Boolean get() = super.deferWhileGated

    override val zIndex: Int
        get() = super.zIndex

    /** 查询某 Handle 对应的广告是否已 ready。 */
    open fun isReady(handle: Handle): Boolean = synchronized(mutex) {
        // The identity check matters because a replaced handle keeps whatever load state it last
        // had. Without the check, a stale Ready handle would still report true.
        pendingState.value?.handle === handle && handle.loadState.value == PreparedRewardLoadState.Ready
    }

    /** 开始预加载一个奖励 provider session，替换并取消之前的预加载。 */
    open fun preload(session: PreparedRewardSession): Handle = synchronized(mutex) {
        // The old trace is finished as "replaced" and its result is cancelled. A `show` still
        // awaiting the old handle then ends with a cancellation instead of hanging.
        pendingState.value?.let {
            it.slotTrace.finishAs("replaced")
            it.handle.result.cancel()
        }
        Pending(session, slotTraceSink).also { pendingState.value = it }.handle
    }

    /** 赋予 taskCode 并放行上屏，等待最终结果；handle 已失效时返回 Invalidated。 */
    open suspend fun show(handle: Handle, taskCode: String): PreparedRewardShowResult =
        synchronized(mutex) {
            // A handle that is not the current one makes the block return false, and `show`
            // reports `Invalidated` without waiting.
            val pending = pendingState.value?.takeIf { it.handle === handle } ?: return@synchronized false
            handle.taskCode.value = taskCode
            pending.showClearances.value = setOf(pending.request.correlationId)
            // The lock only decides whether the call is accepted. The `await` runs after the lock
            // is released, because a suspension point is not allowed inside `synchronized`.
            true
        }.let { accepted ->
            if (!accepted) PreparedRewardShowResult.Invalidated else PreparedRewardShowResult.Completed(handle.result.await())
        }

    /** 取消预加载：结束 slot trace、清空 pending，并把 handle 置为 Failed。 */
    open fun cancel(handle: Handle, finalOutcome: String?) = synchronized(mutex) {
        // Only the current session is cleared and traced. A stale handle skips this block.
        pendingState.value?.takeIf { it.handle === handle }?.let {
            if (finalOutcome == null) it.slotTrace.finish(null) else it.slotTrace.finishAs(finalOutcome)
            pendingState.value = null
        }
        // These two steps run for every handle, stale or current, so anyone observing or awaiting
        // it always reaches an end.
        handle.loadState.value = PreparedRewardLoadState.Failed
        handle.result.cancel()
    }

    /**
     * Callers only hold and pass this back. Every check compares it by identity, never by content.
     */
    class Handle internal constructor(
        internal val loadState: MutableStateFlow<PreparedRewardLoadState>,
        internal val taskCode: MutableStateFlow<String?>,
        internal val result: CompletableDeferred<Either<AdError, AdSuccess>>,
        internal val clickMark: MutableStateFlow<TimeMark?> = MutableStateFlow(null),
    )

    @Composable
    override fun Content() {
        // 把当前窗口方向同步到 windowOrientation。
        val windowOrientation = currentWindowAdOrientation()
        /**
         * Keyed on orientation, so each rotation republishes the value and marks it as observed.
         */
        LaunchedEffect(windowOrientation) {
            _windowOrientation.value = windowOrientation
            _windowOrientationObserved.value = true
        }
        val pending = pendingState.collectAsState().value ?: return
        /**
         * Identity token for this composition, kept across recompositions and used as the
         * `renderOwner` value.
         */
        val host = remember { Any() }
        val renderOwner = pending.renderOwner.collectAsState()
        /**
         * Relaunches whenever the owner changes. Suppose screens A and B compose together: A wins
         * `compareAndSet(null, A)`, and B sees a non-null owner and waits. If A leaves before the
         * show commits, it resets the owner to null. B's effect then restarts and claims the
         * session.
         */
        LaunchedEffect(pending, renderOwner.value) {
            if (renderOwner.value === host) return@LaunchedEffect
            if (renderOwner.value != null || pending.showCommitted.value) {
                log.d {
                    "prepared render held by another screen, waiting nonce=${pending.session.nonce.toDiagnosticNonce()} " +
                        "showCommitted=${pending.showCommitted.value} correlationId=${pending.request.correlationId}"
                }
                return@LaunchedEffect
            }
            // The compare-and-set lets exactly one of several screens racing for an unclaimed
            // session win it.
            if (pending.renderOwner.compareAndSet(null, host)) {
                log.d {
                    "prepared render claimed nonce=${pending.session.nonce.toDiagnosticNonce()} " +
                        "correlationId=${pending.request.correlationId}"
                }
            }
        }
        /**
         * Keyed on `pending`, so the release logic runs when this screen leaves or when the
         * session is replaced.
         */
        DisposableEffect(pending) {
            onDispose {
                // cancel/replace 已经清空 pending 时，owner 只是残余声明，无需处理。
                if (pending.renderOwner.value !== host || pendingState.value !== pending) return@onDispose
                if (pending.showCommitted.value) {
                    // show 之后不把同一 provider session 交给另一个屏幕，只记录诊断。
                    log.w {
                        "prepared render owner left after show, no handover " +
                            "nonce=${pending.session.nonce.toDiagnosticNonce()} correlationId=${pending.request.correlationId}"
                    }
                } else {
                    // The claim is released only if this screen still owns it, so a newer owner is
                    // never cleared.
                    pending.renderOwner.compareAndSet(host, null)
                }
            }
        }
        /**
         * Screens that do not own the session compose nothing more. This keeps one provider
         * session from being rendered twice.
         */
        if (renderOwner.value !== host) return@Content

        /**
         * The result callback finishes the trace and marks failures as Failed before completing
         * the handle. It then clears `pendingState` only if that state still holds this session,
         * so a newer preload is never removed.
         */
        AdSdkRenderHost(
            request = pending.request,
            sessionUseCase = sessionUseCase,
            adClient = adClient,
            reportEventUseCase = reportEventUseCase,
            onShowCommitted = { pending.showCommitted.value = true; log.d { "prepared show committed nonce=${pending.session.nonce.toDiagnosticNonce()} state=Showing correlationId=${pending.request.correlationId}" } },
            onShown = {
                pending.handle.clickMark.value?.let { mark ->
                    preloadLog.i { "RewardAdPreload shown after_click=${mark.elapsedNow().inWholeMilliseconds}ms path=prepared" }
                }
            },
            onPlayStarted = {
                pending.handle.clickMark.value?.let { mark ->
                    preloadLog.i {
                        // Written only when a click mark was set, so the timings are measured from
                        // the user's click.
                        preparedRewardPreloadLine(
                            event = "play_started",
                            afterClickMs = mark.elapsedNow().inWholeMilliseconds,
                            network = pending.slotTrace.currentNetwork(),
                            placementId = pending.session.placementId,
                        )
                    }
                }
            },
            onPreloadReady = { pending.handle.loadState.value = PreparedRewardLoadState.Ready },
            onPreloadDismissed = {},
            showClearances = pending.showClearances,
            windowOrientation = windowOrientation,
            activeAdKey = { pending.handle.taskCode.value },
            onPlayStartedTimeout = stuckAdOverlayGuard::releaseForPlayStartedStall,
            onReadyBeforePlayTimeout = stuckAdOverlayGuard::releaseForReadyBeforePlayWatchdog,
            onStuckWatchdog = stuckWatchdogReporter::report,
            onAdVisible = stuckAdOverlayGuard::markAdVisible,
            onAdHidden = stuckAdOverlayGuard::markAdHidden,
            onVisibleOom = stuckAdOverlayGuard::releaseForVisibleAdOom,
            onProviderOom = stuckAdOverlayGuard::releaseForProviderAdOom,
            slotTrace = pending.slotTrace,
            onPageShown = {
                pending.handle.clickMark.value?.let { mark ->
                    preloadLog.i { preparedPageShownLine(mark.elapsedNow().inWholeMilliseconds, pending.slotTrace.currentNetwork(), pending.session.placementId) }
                }
            },
            result = { completion ->
                pending.slotTrace.finish(completion)
                log.d { "prepared host terminal nonce=${pending.session.nonce.toDiagnosticNonce()} state=Terminal result=${if (completion.isLeft()) "Failed" else "Completed"}" }
                if (completion.isLeft()) pending.handle.loadState.value = PreparedRewardLoadState.Failed
                pending.handle.result.complete(completion)
                pendingState.update { active ->
                    if (active?.handle === pending.handle) null else active
                }
            },
        )
    }
}
