/*
 * Wraps one WindMill reward ad so it can be loaded, shown, and either handed back to a preload
 * pool or destroyed. The init block installs source filters and SDK listeners. Their callbacks
 * reset the loading flags, report aggregate success or failure to the firm relay, and push events
 * into a bounded shared flow that rewardedAdEvent exposes. loadAd deduplicates through isLoading
 * and routes the SDK call through Abi32NetworkFilter. A failure with a forced ad source may start
 * a reload without forcing. destroy checks the pool state and return handler first, and
 * forceDestroy detaches every listener before destroying the SDK instance.
 */
package com.yy.myuko.feature.advertising.types.reward

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.windmill.sdk.WMAdFilter
import com.windmill.sdk.reward.WMRewardAd
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardAdRequest
import com.yy.myuko.feature.advertising.Abi32NetworkFilter
import com.yy.myuko.feature.advertising.ActivityHolder
import com.yy.myuko.feature.advertising.AdFirmSourceRelay
import com.yy.myuko.feature.advertising.AdSourceForceFilter
import com.yy.myuko.feature.advertising.MeishuSrcInvalidProbe
import com.yy.myuko.feature.advertising.RewardUnrenderableSourceFilter
import com.yy.myuko.feature.advertising.adSourceStatusListener
import com.yy.myuko.feature.advertising.reloadWithoutForcing
import com.yy.myuko.feature.advertising.toBidDebugLogger
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.preload.adPoolTraceLine
import com.yy.myuko.feature.advertising.preload.PreloadableAdState

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.callbackFlow

class AndroidRewardAdState(
    request: WMRewardAdRequest,
    private val activity: Activity,
    /**
     * 该 state 是否出自预加载池(且当前仍由池托管)。为 true 时 destroy 不销毁底层 SDK 实例。
     */
    pooled: Boolean,
) : RewardAdState, PreloadableAdState {
    companion object {
        /** 记录强制重载异常后,回报原始的加载失败。 */
        private inline fun reportReloadFailure(block: () -> Unit, e: Throwable) {
            toBidDebugLogger.w(tag = toBidDebugLogger.tag) { "reward reload without forcing threw, report original failure: ${e.message}" }

            block()
        }

        /** 在主线程执行 block。 */
        private inline fun postBlockToMain(crossinline block: () -> Unit) {
            Handler(Looper.getMainLooper()).post {
                block()
            }
        }

        /** 不再强制广告源,重新加载一次。 */
        private inline fun forceReloadAd(request: WMRewardAdRequest, state: AndroidRewardAdState) {
            Abi32NetworkFilter.beforeLoad(Abi32NetworkFilter.Entry.RewardForceReload, request.getPlacementId())
            state.rewardAd.loadAd()
        }

        private inline fun invokePooledLoadFailureListener(listener: () -> Unit) = listener.invoke()
    }

    // 池托管中为 true;为 true 时 destroy 不做任何事。
    private val isPooled = AtomicBoolean(pooled)

    // 为 true 时加载成功后立即展示。
    private val isLoadAdAndShow = AtomicBoolean(false)

    // loadAd 在途标志,用于去重。
    private val isLoading = AtomicBoolean(false)

    /**
     * state 是否调用过 showAd;展示过的 state 在 destroy 时不再归池。
     */
    private val showRequested = AtomicBoolean(false)

    // destroy 时的归池回调:返回 true 表示已归池(不销毁),否则 forceDestroy。为 null 时直接销毁。
    private val poolReturnHandler = AtomicReference<((PreloadableAdState) -> Boolean)?>(null)

    // 加载失败时在主线程一次性回调。
    private val pooledLoadFailureListener = AtomicReference<(() -> Unit)?>(null)
    /**
     * Bound to the constructor's activity. showAd may still present on a different one.
     */
    private val rewardAd: WMRewardAd = WMRewardAd(activity, request)

    /**
     * 广告源状态中转,由聚合加载结果(onAggregateSucceeded/onAggregateFailed)驱动。
     */
    private val firmRelay: AdFirmSourceRelay = AdFirmSourceRelay(request.getPlacementId())

    private val requestPlacementId: String? = request.getPlacementId()

    /** 本次加载开始时间(elapsedRealtime),用于池加载耗时日志。 */
    private val loadStartedAtMs = AtomicLong(0)

    // 本次加载是否在池托管中发起。
    private val loadStartedPooled = AtomicBoolean(false)

    /**
     * 当前挂载的激励广告监听;被过滤拦下的加载直接回调其加载失败。
     */
    @Volatile
    private var rewardListener: WMRewardAdListener? = null

    /**
     * With replay 0, collectors only get events emitted after they subscribe. tryEmit never
     * suspends: beyond 16 buffered events the oldest is dropped, and with no collector the event
     * is simply lost.
     */
    private val events = MutableSharedFlow<RewardAdEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        // Logs only whether a user id is set, never the id itself.
        toBidDebugLogger.d(tag = toBidDebugLogger.tag) { "reward state created, placementId=${request.getPlacementId()}, userIdSet=${request.getUserId() != null}, pooled=${isPooled.get()}" }

        AdSourceForceFilter.INSTANCE.installIfForced(request.getPlacementId())

        // 过滤当前无法渲染的广告源。
        RewardUnrenderableSourceFilter.install(request.getPlacementId()) { key, values ->
            rewardAd.setFilter(WMAdFilter().`in`(key, values))
        }

        // The relay receives per-source status from the SDK and combines it with the aggregate
        // results reported from the listener callbacks below.
        rewardAd.setAdSourceStatusListener(firmRelay)

        val listener = createRewardAdListener(
            // 加载失败信息附带 meishu 探测结果。
            loadFailMessages = {
                val messages = rewardAd.getLoadFailMessages()
                val pz = MeishuSrcInvalidProbe.takeAndRefresh()
                MeishuSrcInvalidProbe.appendTo(messages, pz)
            },
            emit = { event ->
                if (event is RewardAdEvent.LoadSuccess) {
                    // tracePoolLoad logs only when the load was started while pooled, so most
                    // non-pool loads produce no trace.
                    tracePoolLoad(event.placementId, success = true)
                } else if (event is RewardAdEvent.LoadError) {
                    tracePoolLoad(request.getPlacementId(), success = false, errorCode = event.error.code)
                }
                events.tryEmit(event)
            },
            loadAndShowRequested = { isLoadAdAndShow.get() },
            onLoadSuccess = {
                isLoading.set(false)
                firmRelay.onAggregateSucceeded()
                AdSourceForceFilter.INSTANCE.onLoadFinished(request.getPlacementId(), false)
                if (isLoadAdAndShow.get()) {
                    // Calls showAd with the interface's default options. isLoadAdAndShow is
                    // cleared on load error, play error, close and reattachToPool.
                    showAd()
                }
            },
            onLoadError = {
                isLoading.set(false)
                firmRelay.onAggregateFailed()
                isLoadAdAndShow.set(false)
                // 先取出再回调，保证只回调一次。
                pooledLoadFailureListener.getAndSet(null)?.let {
                    // 切到主线程回调。
                    Handler(Looper.getMainLooper()).post { invokePooledLoadFailureListener(it) }
                }
            },
            onPlayError = { isLoadAdAndShow.set(false) },
            onClosed = { isLoadAdAndShow.set(false) },
            retryAfterLoadError = { placementId, reportOriginalFailure ->
                val didConsume = AdSourceForceFilter.INSTANCE.onLoadFinished(placementId, true)
                if (didConsume) reloadWithoutForcing(Companion::postBlockToMain, { forceReloadAd(request, this@AndroidRewardAdState) }, { e -> reportReloadFailure(reportOriginalFailure, e) })
                didConsume
            },
        )
        // Kept so loadAd can report a filter rejection through this same listener. That rejection
        // then reaches onLoadError, which clears isLoading; without it the state would stay marked
        // as loading.
        rewardListener = listener
        rewardAd.setRewardAdListener(listener)

        // The auto-load path emits events and updates the relay, but it does not touch isLoading
        // or the pool failure listener.
        rewardAd.setAutoAdLoadListener(
            createRewardAutoLoadListener(
                loadFailMessages = {
                    val messages = rewardAd.getLoadFailMessages()
                    val pz = MeishuSrcInvalidProbe.takeAndRefresh()
                    MeishuSrcInvalidProbe.appendTo(messages, pz)
                },
                emit = { events.tryEmit(it) },
                // failed=true 表示聚合加载失败。
                onTerminal = { failed ->
                    if (failed) firmRelay.onAggregateFailed() else firmRelay.onAggregateSucceeded()
                },
            ),
        )
    }

    /**
     * Each collection replaces firmRelay.delegate, so the latest collector wins. Closing any
     * collector clears the delegate, even while another collector is still active.
     */
    override fun adSourceStatusEvent(): Flow<AdSourceEvent> = callbackFlow {
        firmRelay.delegate = adSourceStatusListener()
        awaitClose { firmRelay.delegate = null }
    }

    override fun rewardedAdEvent(): Flow<RewardAdEvent> = events.asSharedFlow()

    // ---- PreloadableAdState ----

    override fun setPoolReturnHandler(handler: ((PreloadableAdState) -> Boolean)?) {
        poolReturnHandler.set(handler)
    }

    override fun detachFromPool() {
        isPooled.set(false)
    }

    /**
     * Clearing load-and-show first prevents a pooled ad from being shown automatically when its
     * load completes.
     */
    override fun reattachToPool() {
        isLoadAdAndShow.set(false)
        isPooled.set(true)
    }

    override fun isLoadInFlight(): Boolean = isLoading.get()

    override fun setPooledLoadFailureListener(listener: (() -> Unit)?) {
        pooledLoadFailureListener.set(listener)
    }

    override val isReady: Boolean get() = rewardAd.isReady

    override fun preloadLoad() {
        loadAd()
    }

    /** 触发一次 loadAd:已 ready 则跳过;在途则去重。 */
    override fun loadAd() {
        // Example: not ready and idle, so the CAS sets isLoading and the load starts. A second
        // call during that load fails the CAS and only logs. A ready ad skips without changing
        // isLoading.
        if (isReady.not() && isLoading.compareAndSet(false, true)) {
            toBidDebugLogger.d(tag = toBidDebugLogger.tag) { "reward load start" }
            loadStartedAtMs.set(SystemClock.elapsedRealtime())
            // The pooled flag is captured at start, so the trace follows how the load began even
            // if the state is detached later.
            loadStartedPooled.set(isPooled.get())
            // If the filter rejects the load, the error goes to the listener with the placement
            // id, or an empty string when the id is null.
            Abi32NetworkFilter.load(Abi32NetworkFilter.Entry.Reward, requestPlacementId, { e -> rewardListener?.onVideoAdLoadError(e, requestPlacementId.orEmpty()) }) {
                rewardAd.loadAd()
            }
        } else {
            toBidDebugLogger.d(tag = toBidDebugLogger.tag) { "reward load skipped, isReady=$isReady, isLoading=${isLoading.get()}" }
        }
    }

    private fun tracePoolLoad(placementId: String, success: Boolean, errorCode: Int? = null) {
        if (loadStartedPooled.getAndSet(false)) {
            val start = loadStartedAtMs.get()
            // A start of 0 means no start time was recorded, and the duration logs as -1. Example:
            // start 1000 and now 3500 gives 2500 ms.
            val duration = if (start > 0) SystemClock.elapsedRealtime() - start else -1L
            toBidDebugLogger.i(tag = toBidDebugLogger.tag) { adPoolTraceLine(placementId, success, errorCode?.toString(), duration) }
        }
    }

    override fun showAd(options: Map<String, String>?) {
        // Prefers the activity currently held by ActivityHolder and falls back to the
        // constructor's activity.
        val ctx = ActivityHolder.current ?: activity
        // Set before showing, so destroy never returns this state to the pool once a show was
        // attempted, even if playback fails.
        showRequested.set(true)
        // Copies the options into a mutable HashMap; null becomes an empty map.
        val normalized = HashMap<String, String>(options.orEmpty())
        toBidDebugLogger.d(tag = toBidDebugLogger.tag) { "reward show start, autoPlay=n/a(source=tobid_backend/sdk_default), optionKeys=${normalized.keys.sorted()}" }
        rewardAd.showAd(ctx, normalized)
    }

    override fun updateOptions(options: Map<String, Any?>) {
        // Has no effect when the SDK returns no request.
        rewardAd.getRequest()?.setOptions(options)
    }

    override fun destroy() {
        // While pooled, the pool owns the instance, so destroy does nothing.
        if (isPooled.get()) return
        // 有 handler 且未展示过时尝试归池,归池成功则保留;否则销毁底层资源。
        val returnHandler = poolReturnHandler.getAndSet(null)
        val alreadyShown = showRequested.get()
        if (returnHandler != null && !alreadyShown) {
            if (returnHandler(this)) return // 池已接管，不销毁
            // 归池失败，销毁底层资源防泄漏。
        }
        forceDestroy()
    }

    /**
     * Detaches every listener and the relay before rewardAd.destroy, so SDK callbacks can no
     * longer reach this state, the pool or collectors.
     */
    override fun forceDestroy() {
        poolReturnHandler.set(null)
        pooledLoadFailureListener.set(null)
        rewardAd.setRewardAdListener(null)
        rewardAd.setAutoAdLoadListener(null)
        firmRelay.discard()
        firmRelay.delegate = null
        rewardAd.setAdSourceStatusListener(null)
        rewardAd.destroy()
    }
}
