/*
 * Runs the splash screen as a FlowRedux state machine that starts in Loading with the
 * existing-user config, hands the Loading and Brand states to handler classes that receive this
 * view model, and moves from the Ad state to Finished. startSplashAdPreload sends one splash ad
 * request through the rewarded-ad overlay and returns a Deferred that the Ad state waits on for at
 * most splashAdWaitCapMs. Side coroutines follow overlay events that carry the request's
 * correlation id and update splashAdStage, splashAdPageShown, skip-button readiness and the boot
 * signal. Whichever comes first, the end of the preload or the Ad state giving up, records either
 * a server answer or a no-answer, once per request.
 */
package com.yy.myuko.shared.presentation.screen.splash

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import arrow.core.left
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.ad.AdBootSplashSignal
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdGateDenyMemo
import com.yy.myuko.shared.domain.ad.AdInitStatus
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.AdSlot.Splash
import com.yy.myuko.shared.domain.splash.usecase.AlreadyFirstLaunchUseCase
import com.yy.myuko.shared.domain.splash.usecase.FirstLaunchUseCase
import com.yy.myuko.shared.domain.splash.usecase.GetCachedReturningSplashUseCase
import com.yy.myuko.shared.domain.splash.usecase.SplashAdExemptionUseCase
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay
import com.yy.myuko.shared.presentation.app.AppLaunchSession
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 开屏页状态机：Loading → 品牌图 → 开屏广告。
 */
class SplashViewModel :
    StateMachineMviViewModel<SplashState, Any, Any>(),
    KoinComponent {

    internal val isFirstLaunchUseCase: FirstLaunchUseCase by inject()

    internal val alreadyFirstLaunchUseCase: AlreadyFirstLaunchUseCase by inject()

    internal val getCachedReturningSplashUseCase: GetCachedReturningSplashUseCase by inject()

    internal val appLaunchSession: AppLaunchSession by inject()

    internal val defaultSplashConfigProvider = DefaultSplashConfigProvider()

    private val adOverlay: RewardedAdOverlay by inject()

    private val advertisingState: AdvertisingState by inject()

    internal val splashAdExemption: SplashAdExemptionUseCase by inject()

    /**
     * Each of these four optional dependencies is looked up lazily in Koin's root scope and stays
     * null if it is missing or the lookup throws. The code that uses them then skips that step:
     * settleAdBoot does nothing, splashSlotOffReason yields null, and the signature cap in the log
     * falls back to 3000 ms.
     */
    private val adSlotVipExemption: AdSlotVipExemption? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<AdSlotVipExemption>() }.getOrNull()
    }

    private val adSlotDisabledMemoConfig: AdSlotDisabledMemoConfigRepository? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<AdSlotDisabledMemoConfigRepository>() }.getOrNull()
    }

    private val adBootSplashSignal: AdBootSplashSignal? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<AdBootSplashSignal>() }.getOrNull()
    }

    private val signatureWaitCap: AdSignatureWaitCapConfigRepository? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<AdSignatureWaitCapConfigRepository>() }.getOrNull()
    }

    /**
     * Only goes from false to true, through compareAndSet in markSplashAdReady, and nothing in
     * this class sets it back; skipButtonVisible combines it with the state.
     */
    private val _splashAdReady: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Set once the answer/no-answer record for the current request has been written.
     */
    private val splashAdAnswerRecorded: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * This and the other internal vars are written from outside this class and read here for
     * logging and for the Ad state's wait.
     */
    internal var adFreeSplash: Boolean = false

    internal var brandDurationMs: Long = 0L

    private var splashAdCorrelationId: String? = null

    /**
     * Default cap: the Ad state gives up 10000 ms after it is entered.
     */
    internal var splashAdWaitCapMs: Long = 10_000L

    /**
     * Zero means the brand state was never entered, so the logs print a placeholder instead of an
     * elapsed time.
     */
    internal var brandEnteredAtMs: Long = 0L

    @Volatile
    private var splashAdPageShown: Boolean = false

    private var splashAdRequestedAtMs: Long = 0L

    /**
     * This label is also logic, not just logging: rememberGiveUp and the preload's timeout check
     * compare it with the loaded-awaiting-display value, so changing these strings changes
     * behaviour.
     */
    @Volatile
    private var splashAdStage: String = "未发起"

    /**
     * True only once the ad is marked ready while the state is a Showing state (Brand or Ad);
     * WhileSubscribed(5000) keeps the upstream alive for 5 s after the last collector leaves.
     */
    val skipButtonVisible: StateFlow<Boolean> by lazy {
        combine(
            state,
            _splashAdReady,
        ) { current, ready -> ready && current is SplashState.Showing }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), false)
    }

    internal var splashAdJob: Deferred<Either<AdError, AdSuccess>>? = null

    /**
     * The machine starts in Loading with the existing-user splash config; initialize reads this
     * value.
     */
    private val defLaunchSplash: SplashState.Loading by lazy {
        SplashState.Loading(defaultSplashConfigProvider.existingUserSplash())
    }

    internal val defExistingUserSplash: SplashState.Showing.Brand by lazy {
        SplashState.Showing.Brand(defaultSplashConfigProvider.existingUserSplash())
    }

    internal val defNewUserGuide: SplashState.Showing.Brand by lazy {
        SplashState.Showing.Brand(defaultSplashConfigProvider.newUserGuide())
    }

    override val initialize: FlowReduxStateMachineFactory<SplashState, Any>.() -> Unit = {
        initializeWith { defLaunchSplash }
    }

    override val spec: FlowReduxBuilder<SplashState, Any>.() -> Unit = {
        inState<SplashState.Loading> {
            onEnter { SplashLoadingHandler(this@SplashViewModel)(it) }
        }

        inState<SplashState.Showing.Brand> {
            // Only the existing-user brand runs the brand handler on entry; a new-user guide brand
            // still reacts to Skip and Enter.
            condition({ it.config is SplashConfig.ExistingUserSplash }) {
                onEnter { SplashBrandHandler(this@SplashViewModel)(it) }
            }
            on<SplashAction.Skip>(ExecutionPolicy.CancelPrevious) { skip ->
                SplashSkipHandler(this@SplashViewModel)(this, skip)
            }
            on<SplashAction.Enter>(ExecutionPolicy.CancelPrevious) { enter ->
                SplashEnterHandler(this@SplashViewModel)(this, enter)
            }
        }

        inState<SplashState.Showing.Ad> {
            onEnter {
                // The brand phase starts the preload and keeps it in splashAdJob.
                val job = snapshot.splashAdJob ?: splashAdJob
                logger.d("开屏页面已进入启动广告")
                val adPhaseStartMs = currentTimeMillis()
                // A timeout here only stops this wait; the preload keeps running in
                // viewModelScope. Whichever records first (this give-up or the preload) writes the
                // answer record, only once per request. With the
                // default cap this gives up 10000 ms after the ad phase starts.
                val result = withTimeoutOrNull(splashAdWaitCapMs) { job?.await() }
                // Null here means either the cap expired or there was no job to wait on.
                if (result == null) {
                    // 等待上限已到：广告已上屏则不打断，否则记为放弃
                    logWaitCapHit(currentTimeMillis() - adPhaseStartMs, isOnScreen = isSplashAdOnScreenNow())
                    rememberGiveUp()
                } else {
                    logger.d("开屏广告结束 result=$result")
                }
                // Both branches end the splash; a running preload coroutine is not cancelled by
                // this.
                override { SplashState.Finished }
            }
            on<SplashAction.Skip>(ExecutionPolicy.CancelPrevious) {
                // Skip during the ad phase is ignored, so the user cannot leave before the wait
                // ends.
                noChange()
            }
        }
    }

    /**
     * The ad counts as on screen when the overlay's on-screen id matches this request's id, or
     * when its ad page has been shown.
     */
    private fun isSplashAdOnScreenNow(): Boolean = isSplashAdOnScreen(splashAdCorrelationId, (adOverlay.onScreenAdCorrelationId.value), splashAdPageShown)

    /**
     * waitCapMs is the time spent in the ad phase; the logged total adds brandDurationMs, for
     * example 1500 + 10000 ms.
     */
    private fun logWaitCapHit(waitCapMs: Long, isOnScreen: Boolean) {
        val now = currentTimeMillis()
        val tookMs = if (brandEnteredAtMs > 0L) "${now - brandEnteredAtMs}ms" else "未进Brand"
        val nowStatus =
            if (isOnScreen) "广告展示中(不打断)"
            else splashAdStage
        val decision =
            if (isOnScreen) "进主页,广告继续"
            else "跳过广告进主页"
        logger.w("SplashSkip｜等待上限触发 已等=$tookMs(品牌图 " +
                "${brandDurationMs}ms + 广告阶段 ${waitCapMs}ms,上限 ${splashAdWaitCapMs}ms) " +
                "卡在=$nowStatus → $decision")
    }

    /**
     * compareAndSet makes only the first caller log, so the recorded source is whatever made the
     * ad ready first.
     */
    internal fun markSplashAdReady(source: String) {
        if (_splashAdReady.compareAndSet(false, true)) {
            val now = currentTimeMillis()
            val sinceBrand = if (brandEnteredAtMs > 0L) "+${now - brandEnteredAtMs}ms" else "未进Brand"
            logger.d("SplashSkip｜splashAdReady=true t=$now 距进Brand=$sinceBrand source=$source adFree=$adFreeSplash")
        }
    }

    /**
     * return@runCatching leaves only the lambda when the preload has already recorded. An ad that
     * is on screen or already loaded counts as a server answer measured from
     * splashAdRequestedAtMs; any other stage counts as a no-answer.
     */
    private fun rememberGiveUp() {
        runCatching {
            if (!splashAdAnswerRecorded.compareAndSet(false, true)) return@runCatching
            val status = splashAdStage
            if (isSplashAdOnScreenNow() || status == "已加载待展示") rememberServerAnswer(splashAdRequestedAtMs)
            else rememberNoAnswer(status)
        }.onFailure { logger.w("记录开屏等待放弃失败: $it") }
    }

    /**
     * lastAttemptGotNoAnswer is read before onNoAnswer changes it, so the log can tell a first
     * miss from a second one in a row.
     */
    private fun rememberNoAnswer(status: String) {
        runCatching {
            val alreadyNoAnswerBefore = splashAdExemption.lastAttemptGotNoAnswer()
            val tip =
                if (splashAdExemption.onNoAnswer()) "记欠答复,下次这个等级用短上限 2500ms"
                else if (alreadyNoAnswerBefore) "连着两次没等到,清记录,下次回长上限 10000ms"
                else "非会员 / 会员态没读到,不记,下次照常长上限"
            logger.w("SplashSkip｜没等到答复(卡在=$status):$tip")
        }.onFailure { logger.w("记录开屏等待放弃失败: $it") }
    }

    /**
     * consumed is the request's round-trip time. For example, a request at 1000 and now at 3500
     * passes 2500 together with the splash slot code to AdGateDenyMemo; the returned reason feeds
     * the exemption use case.
     */
    private fun rememberServerAnswer(requestedAtMs: Long) {
        runCatching {
            val now = currentTimeMillis()
            val consumed = now - requestedAtMs
            val denyReason = AdGateDenyMemo.rememberedReason(Splash.code, consumed, now)
            val isFreeMember = splashAdExemption.onServerAnswer(denyReason)
            logger.d("开屏位服务端答复 denyReason=$denyReason,记为会员免=$isFreeMember")
        }.onFailure { logger.w("记录开屏位服务端答复失败: $it") }
    }

    /**
     * 广告运行.
     */
    private suspend fun runSplashAdSession() {
        val status = withTimeoutOrNull(3_000L) {
            advertisingState.initStatus.first { it == AdInitStatus.Ready || it == AdInitStatus.Unsupported }
        }
        if (status == null || status == AdInitStatus.Unsupported) {
            logger.d("广告初始化未就绪/平台不支持(status=$status),跳过开屏广告")
            return
        }
        splashAdStage = "取签名/广告加载中(现场加载)"
        adOverlay.request(
            AdRequest(slot = Splash)
        )
    }

    /**
     * Logs only while the signal is not yet settled, but calls settle on every call.
     */
    internal fun settleAdBoot(reason: String) {
        adBootSplashSignal?.let { signal ->
            if (!signal.settled.value) logger.d("AdBoot 开屏出来 reason=$reason")
            signal.settle(reason)
        }
    }

    /**
     * The memo is used only when the cached load returns true within 300 ms; false, null or a
     * timeout give null. A failure is logged and also gives null.
     */
    internal suspend fun splashSlotOffReason(): String? = runCatching {
        val hadDisabled = withTimeoutOrNull(300L) {
            adSlotDisabledMemoConfig?.loadCachedIfNeeded()
        } == true
        if (!hadDisabled) {
            logger.d("开屏关位记忆:远程键本进程没拿到过,不用记忆,照常取签")
            null
        } else {
            adSlotVipExemption?.slotOffReason(Splash)
        }
    }.onFailure { logger.w("读开屏关位记忆失败,照常取签: $it") }.getOrNull()

    /**
     * Resetting the answer flag before anything is published lets this new request record its own
     * answer.
     */
    internal fun startSplashAdPreload(): Deferred<Either<AdError, AdSuccess>> {
        val request = AdRequest(slot = Splash)
        splashAdCorrelationId = request.correlationId
        splashAdAnswerRecorded.value = false

        SplashAdSessionSignal.publish(request.correlationId)
        // Each of these watchers suspends in viewModelScope until the first event with this
        // request's id arrives, or until the scope is cancelled.
        viewModelScope.launch {
            adOverlay.onScreenAdCorrelationId.first { it == request.correlationId }
            settleAdBoot("splash_ad_on_screen")
        }
        viewModelScope.launch {
            adOverlay.adPageShownEvents.first { it == request.correlationId }
            splashAdPageShown = true
            logger.d("SplashSkip｜开屏广告页已上屏(stub/SDK 页盖上屏幕)")
        }
        viewModelScope.launch {
            adOverlay.adLoadedEvents.first { it == request.correlationId }
            splashAdStage = "已加载待展示"
            logger.d("开屏广告已加载就绪(hold 中),放开跳过键")
            markSplashAdReady("广告已加载")
        }
        return viewModelScope.async {
            splashAdStage = "等广告init"
            // Waits up to 3000 ms for the ad SDK to reach Ready or Unsupported; a timeout or
            // Unsupported ends the preload with InitNotReady and still releases the skip button.
            val initStatus = withTimeoutOrNull(3_000L) {
                advertisingState.initStatus.first { it == AdInitStatus.Ready || it == AdInitStatus.Unsupported }
            }
            if (initStatus == null || initStatus == AdInitStatus.Unsupported) {
                logger.d("广告初始化未就绪/平台不支持(status=$initStatus),预加载放弃")
                markSplashAdReady("广告init未就绪status=$initStatus")
                settleAdBoot("splash_no_ad")
                return@async AdError.InitNotReady.left()
            }
            logger.d("触发开屏广告预加载 hold(status=$initStatus)")

            val requestedAt = currentTimeMillis()
            splashAdRequestedAtMs = requestedAt
            splashAdStage = "取签名/广告加载中"
            // capMs is only reported in the timeout log.
            val capMs = signatureWaitCap?.currentCapMs() ?: 3_000L
            val result = adOverlay.request(request)

            // The stage is read before it is overwritten, because the stage-loaded check below
            // depends on it.
            val statusAfter = splashAdStage
            // A Timeout result counts as a signing timeout only if the ad had not already loaded.
            val timedOut = result.leftOrNull() == AdError.Timeout && statusAfter != "已加载待展示"
            splashAdStage = "会话已结束"
            if (timedOut) logger.w("splash_sign_timeout capMs=$capMs elapsedMs=${currentTimeMillis() - requestedAt}")
            // Loses to rememberGiveUp if the Ad state gave up first, so each request is recorded
            // at most once.
            if (splashAdAnswerRecorded.compareAndSet(false, true)) {
                if (timedOut) rememberNoAnswer(statusAfter)
                else rememberServerAnswer(requestedAt)
            }
            markSplashAdReady(if (timedOut) "取签超时" else "广告会话结束")
            settleAdBoot(if (timedOut) "sign_timeout" else "splash_session_end")
            logger.d("开屏广告会话结束 result=$result")
            result
        }
    }

    private companion object
}

/**
 * 开屏广告是否在屏上:在屏广告 id 就是本次开屏请求的 id,或本次请求的广告页已盖上屏幕。
 */
internal fun isSplashAdOnScreen(splashAdId: String?, onScreenAdId: String?, pageShown: Boolean): Boolean =
    isSplashAdStillOnScreen(splashAdId, onScreenAdId) || pageShown
