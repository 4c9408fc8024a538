/*
 * Wraps one WindMill interstitial ad for a single request and activity, and turns its SDK
 * callbacks into InterstitialAdEvent values on a shared flow. The init block sets up the forced
 * ad-source filter and then attaches the source-status, interstitial and auto-load listeners.
 * loadAd goes through Abi32NetworkFilter before it reaches the SDK. A load failure under a forced
 * source triggers one reload without forcing before the error is reported. As a
 * PreloadableAdState, the wrapper can be preloaded and detached by the pool. forceDestroy removes
 * every listener before it destroys the SDK ad.
 */
package com.yy.myuko.feature.advertising.types.interstitial

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.windmill.sdk.WindMillError
import com.windmill.sdk.base.WMAutoAdLoadListener
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdListener
import com.windmill.sdk.interstitial.WMInterstitialAdRequest
import com.windmill.sdk.models.AdInfo
import com.yy.myuko.feature.advertising.Abi32NetworkFilter
import com.yy.myuko.feature.advertising.ActivityHolder
import com.yy.myuko.feature.advertising.AdFirmSourceRelay
import com.yy.myuko.feature.advertising.AdSourceForceFilter
import com.yy.myuko.feature.advertising.reloadWithoutForcing
import com.yy.myuko.feature.advertising.toBidDebugLogger
import com.yy.myuko.feature.advertising.toAdInfo
import com.yy.myuko.feature.advertising.toAdError
import com.yy.myuko.feature.advertising.toDebugMessage
import com.yy.myuko.feature.advertising.toLoadFailDebugMessage
import com.yy.myuko.feature.advertising.preload.PreloadableAdState

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class AndroidInterstitialAdState(
    private val request: WMInterstitialAdRequest,
    private val activity: Activity,
    pooled: Boolean,
) : InterstitialAdState, PreloadableAdState {

    /**
     * Only detachFromPool changes this flag. In the code shown, it is otherwise read only for the
     * creation log.
     */
    private val isPooled = AtomicBoolean(pooled)
    /**
     * When this flag is true, a load success calls showAd at once. A close, a play error and a
     * reported load error all reset it to false.
     */
    private val isLoadAdAndShow = AtomicBoolean(false)
    private val interstitialAd = WMInterstitialAd(activity, request)
    private val firmRelay = AdFirmSourceRelay(request.placementId)
    /**
     * The flow keeps no replay, so an event emitted while nobody is collecting is lost. The
     * 16-slot buffer with DROP_OLDEST means tryEmit never has to wait: it drops the oldest pending
     * event instead.
     */
    private val events = MutableSharedFlow<InterstitialAdEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        toBidDebugLogger.d {
            "interstitial state created, placementId=${request.placementId}, userIdSet=${request.userId != null}, pooled=${isPooled.get()}"
        }
        // The forced-source filter is installed before the listeners are attached and before any
        // load, so the first load already runs under it.
        AdSourceForceFilter.INSTANCE.installIfForced(request.placementId)
        interstitialAd.setAdSourceStatusListener(firmRelay)
        interstitialAd.setInterstitialAdListener(object : WMInterstitialAdListener {
            override fun onInterstitialAdLoadSuccess(placementId: String) {
                toBidDebugLogger.d {
                    "interstitial load success, placementId=$placementId, isLoadAdAndShow=${isLoadAdAndShow.get()}"
                }
                AdSourceForceFilter.INSTANCE.onLoadFinished(placementId, false)
                firmRelay.onAggregateSucceeded()
                // The ad is shown before LoadSuccess is emitted, so collectors see the success
                // after the show has been requested.
                if (isLoadAdAndShow.get()) {
                    showAd()
                }
                events.tryEmit(InterstitialAdEvent.LoadSuccess(placementId))
            }

            override fun onInterstitialAdLoadError(error: WindMillError, placementId: String) {
                // 处于 ad_force_source 强制时先取消强制重新加载一次，否则直接上报。
                if (AdSourceForceFilter.INSTANCE.onLoadFinished(placementId, true)) {
                    toBidDebugLogger.d {
                        "interstitial load failed under ad_force_source, reload without forcing, placementId=$placementId, error=${error.toDebugMessage()}"
                    }
                    // The reload is posted to the main looper through a new Handler, and it passes
                    // Abi32NetworkFilter.beforeLoad before calling loadAd again.
                    reloadWithoutForcing(
                        runOnMainThread = { block -> Handler(Looper.getMainLooper()).post { block() } },
                        doReload = {
                            Abi32NetworkFilter.beforeLoad(Abi32NetworkFilter.Entry.InterstitialForceReload, request.placementId)
                            interstitialAd.loadAd()
                        },
                        onFailure = { t ->
                            // 重载本身抛出时，上报最初的加载失败。
                            toBidDebugLogger.w {
                                "interstitial reload without forcing threw, report original failure: ${t.message}"
                            }
                            reportLoadError(error, placementId)
                        },
                    )
                } else {
                    reportLoadError(error, placementId)
                }
            }

            override fun onInterstitialAdClicked(adInfo: AdInfo) {
                events.tryEmit(InterstitialAdEvent.Clicked(adInfo.toAdInfo()))
            }

            override fun onInterstitialAdPlayStart(adInfo: AdInfo) {
                toBidDebugLogger.d {
                    "interstitial play start, ${adInfo.toDebugMessage()}"
                }
                events.tryEmit(InterstitialAdEvent.PlayStart(adInfo.toAdInfo()))
            }

            override fun onInterstitialAdClosed(adInfo: AdInfo) {
                toBidDebugLogger.d {
                    "interstitial closed, ${adInfo.toDebugMessage()}"
                }
                isLoadAdAndShow.set(false)
                events.tryEmit(InterstitialAdEvent.Closed(adInfo.toAdInfo()))
            }

            override fun onInterstitialAdPlayError(error: WindMillError, placementId: String) {
                toBidDebugLogger.d {
                    "interstitial play failed, placementId=$placementId, error=${error.toDebugMessage()}"
                }
                isLoadAdAndShow.set(false)
                events.tryEmit(InterstitialAdEvent.PlayError(error.toAdError(), placementId))
            }

            override fun onInterstitialAdPlayEnd(adInfo: AdInfo) {
                events.tryEmit(InterstitialAdEvent.PlayEnd(adInfo.toAdInfo()))
            }
        })
        // Auto-load results update firmRelay the same way manual loads do, but they emit their own
        // AutoLoad event types.
        interstitialAd.setAutoAdLoadListener(object : WMAutoAdLoadListener {
            override fun onAutoAdLoadSuccess(placementId: String) {
                toBidDebugLogger.d {
                    "interstitial auto load success, placementId=$placementId"
                }
                firmRelay.onAggregateSucceeded()
                events.tryEmit(InterstitialAdEvent.AutoLoadSuccess(placementId))
            }

            override fun onAutoAdLoadFail(error: WindMillError, placementId: String) {
                firmRelay.onAggregateFailed()
                toBidDebugLogger.d {
                    "interstitial auto load failed, placementId=$placementId, error=${error.toDebugMessage()}, loadFailMessages=${interstitialAd.loadFailMessages.toLoadFailDebugMessage()}"
                }
                events.tryEmit(InterstitialAdEvent.AutoLoadFail(error.toAdError(), placementId))
            }
        })
    }

    /**
     * Every load failure that reaches callers goes through here. It marks the relay as failed,
     * logs the SDK's per-source failure messages, clears the pending show and then emits
     * LoadError.
     */
    private fun reportLoadError(error: WindMillError, placementId: String) {
        firmRelay.onAggregateFailed()
        toBidDebugLogger.d {
            "interstitial load failed, placementId=$placementId, error=${error.toDebugMessage()}, loadFailMessages=${interstitialAd.loadFailMessages.toLoadFailDebugMessage()}"
        }
        isLoadAdAndShow.set(false)
        events.tryEmit(InterstitialAdEvent.LoadError(error.toAdError(), placementId))
    }

    override val isReady: Boolean get() = interstitialAd.isReady

    fun loadAd() {
        toBidDebugLogger.d {
            "interstitial load start, isReady=$isReady"
        }
        Abi32NetworkFilter.load(
            entry = Abi32NetworkFilter.Entry.Interstitial,
            placementId = request.placementId,
            localNoFill = { e -> reportLoadError(e, request.placementId ?: "") },
        ) {
            interstitialAd.loadAd()
        }
    }

    override fun showAd(options: HashMap<String, String>?) {
        // The activity that is current at show time is preferred, and the constructor activity is
        // used only when no current one is held.
        val showActivity = ActivityHolder.current ?: activity
        toBidDebugLogger.d {
            "interstitial show start, optionKeys=${(options ?: emptyMap<String, String>()).keys.sorted()}"
        }
        interstitialAd.showAd(showActivity, options)
    }

    override fun updateOptions(options: Map<String, Any?>) {
        // This changes the same request object the SDK ad was built with, instead of creating a
        // new one.
        request.setOptions(options)
    }

    /**
     * This and the next overrides simply hand off to the interface's default implementations.
     */
    override fun setPoolReturnHandler(handler: ((PreloadableAdState) -> Boolean)?) {
        super.setPoolReturnHandler(handler)
    }

    override fun reattachToPool() {
        super.reattachToPool()
    }

    override fun detachFromPool() {
        isPooled.set(false)
    }

    /**
     * Pool preloading uses the same filtered load path as a direct loadAd call.
     */
    override fun preloadLoad() {
        loadAd()
    }

    override fun setPooledLoadFailureListener(listener: (() -> Unit)?) {
        super.setPooledLoadFailureListener(listener)
    }

    /**
     * Listeners and the relay are detached before destroy, so SDK callbacks that come late cannot
     * emit events or update the relay.
     */
    override fun forceDestroy() {
        interstitialAd.setInterstitialAdListener(null)
        interstitialAd.setAutoAdLoadListener(null)
        firmRelay.discard()
        firmRelay.delegate = null
        interstitialAd.setAdSourceStatusListener(null)
        interstitialAd.destroy()
    }
}
