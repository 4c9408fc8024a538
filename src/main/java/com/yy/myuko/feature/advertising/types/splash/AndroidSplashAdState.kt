/*
 * Wraps one WindMill SDK splash ad and turns its callbacks into SplashAdEvent values on a buffered
 * shared flow, while also reporting load outcomes to an AdFirmSourceRelay for the request's
 * placement. All SDK listeners are attached once in init, before any load can start. Loads go
 * through Abi32NetworkFilter, whose error callback reuses the stored listener, so a filtered load
 * looks the same as an SDK load failure. forceDestroy detaches every listener and the relay before
 * destroying the SDK object.
 */
package com.yy.myuko.feature.advertising.types.splash

import android.app.Activity
import com.windmill.sdk.WindMillError
import com.windmill.sdk.base.WMAutoAdLoadListener
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.splash.WMSplashAd
import com.windmill.sdk.splash.WMSplashAdListener
import com.windmill.sdk.splash.WMSplashAdRequest
import com.yy.myuko.feature.advertising.Abi32NetworkFilter
import com.yy.myuko.feature.advertising.AdFirmSourceRelay
import com.yy.myuko.feature.advertising.preload.PreloadableAdState
import com.yy.myuko.feature.advertising.toAdError
import com.yy.myuko.feature.advertising.toAdInfo
import com.yy.myuko.feature.advertising.toBidDebugLogger
import com.yy.myuko.feature.advertising.toDebugMessage
import com.yy.myuko.feature.advertising.toLoadFailDebugMessage
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class AndroidSplashAdState(
    private val request: WMSplashAdRequest,
    activity: Activity,
    pooled: Boolean,
) : PreloadableAdState {

    private val splashAd = WMSplashAd(activity, request)
    private val firmRelay = AdFirmSourceRelay(request.placementId)
    /**
     * With replay 0, a collector sees only events emitted after it subscribes. The 16 extra slots
     * plus DROP_OLDEST mean tryEmit never suspends or fails; if 17 events arrive unread, the
     * oldest is lost.
     */
    private val events = MutableSharedFlow<SplashAdEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * This is kept so loadAdOnly can route a filter error into the same failure handling. Volatile
     * makes the init-time assignment visible to whichever thread later calls loadAdOnly.
     */
    @Volatile
    private var splashListener: WMSplashAdListener? = null
    private val isPooled = AtomicBoolean(pooled)

    init {
        toBidDebugLogger.d {
            "splash state created, placementId=${request.placementId}, userIdSet=${request.userId != null}, pooled=${isPooled.get()}"
        }
        // The relay is registered before any load, so it can receive per-source status from the
        // first request.
        splashAd.setAdSourceStatusListener(firmRelay)

        val listener = object : WMSplashAdListener {
            override fun onSplashClosed(adInfo: AdInfo) {
                toBidDebugLogger.d { "splash closed, ${adInfo.toDebugMessage()}" }
                events.tryEmit(SplashAdEvent.Closed(adInfo.toAdInfo()))
            }

            override fun onSplashAdClicked(adInfo: AdInfo) {
                events.tryEmit(SplashAdEvent.Clicked(adInfo.toAdInfo()))
            }

            // This marks the relay's aggregate as failed before emitting. It is also reached from
            // loadAdOnly's filter error path, which passes an empty placement id when the request
            // has none.
            override fun onSplashAdFailToLoad(windMillError: WindMillError, placementId: String) {
                firmRelay.onAggregateFailed()
                toBidDebugLogger.d {
                    "splash load failed, placementId=$placementId, error=${windMillError.toDebugMessage()}, loadFailMessages=${splashAd.getLoadFailMessages().toLoadFailDebugMessage()}"
                }
                events.tryEmit(SplashAdEvent.FailToLoad(windMillError.toAdError(), placementId))
            }

            override fun onSplashAdFailToPresent(windMillError: WindMillError, placementId: String) {
                toBidDebugLogger.d { "splash present failed, placementId=$placementId, error=${windMillError.toDebugMessage()}" }
                events.tryEmit(SplashAdEvent.FailToPresent(windMillError.toAdError(), placementId))
            }

            override fun onSplashAdSuccessLoad(placementId: String) {
                toBidDebugLogger.d { "splash load success, placementId=$placementId" }
                firmRelay.onAggregateSucceeded()
                events.tryEmit(SplashAdEvent.SuccessLoad(placementId))
            }

            override fun onSplashAdSuccessPresent(adInfo: AdInfo) {
                toBidDebugLogger.d { "splash present success, ${adInfo.toDebugMessage()}" }
                events.tryEmit(SplashAdEvent.SuccessPresent(adInfo.toAdInfo()))
            }
        }
        splashListener = listener
        splashAd.setSplashAdListener(listener)

        // Auto-load results update the relay exactly as manual loads do, but emit their own event
        // types so subscribers can tell the two apart.
        splashAd.setAutoLoadListener(object : WMAutoAdLoadListener {
            override fun onAutoAdLoadFail(windMillError: WindMillError, placementId: String) {
                firmRelay.onAggregateFailed()
                toBidDebugLogger.d {
                    "splash auto load failed, placementId=$placementId, error=${windMillError.toDebugMessage()}, loadFailMessages=${splashAd.getLoadFailMessages().toLoadFailDebugMessage()}"
                }
                events.tryEmit(SplashAdEvent.AutoLoadFail(windMillError.toAdError(), placementId))
            }

            override fun onAutoAdLoadSuccess(placementId: String) {
                toBidDebugLogger.d { "splash auto load success, placementId=$placementId" }
                firmRelay.onAggregateSucceeded()
                events.tryEmit(SplashAdEvent.AutoLoadSuccess(placementId))
            }
        })
    }

    /**
     * This reads the SDK's readiness on every access; nothing is cached here.
     */
    override val isReady: Boolean get() = splashAd.isReady

    override fun preloadLoad() {
        loadAdOnly()
    }

    /**
     * This passes both a failure callback and the real load action to the filter. The filter
     * decides which one runs, so a blocked load surfaces as FailToLoad without reaching splashAd.
     */
    fun loadAdOnly() {
        toBidDebugLogger.d { "splash loadOnly start, isReady=$isReady" }
        Abi32NetworkFilter.load(
            Abi32NetworkFilter.Entry.SplashLoadOnly,
            request.placementId,
            { error -> splashListener?.onSplashAdFailToLoad(error, request.placementId ?: "") },
            { splashAd.loadAdOnly() },
        )
    }

    /**
     * This writes into the same request object that was handed to WMSplashAd at construction; it
     * does not create a new request.
     */
    override fun updateOptions(options: Map<String, Any?>) {
        request.setOptions(options)
    }

    /**
     * Only the pooled flag is cleared; the SDK ad and its listeners stay attached.
     */
    override fun detachFromPool() {
        isPooled.set(false)
    }

    /**
     * Listeners are cleared first, so any callback fired during teardown finds nothing to emit
     * into. The relay is discarded and unlinked before the SDK drops it as a status listener.
     */
    override fun forceDestroy() {
        splashAd.setSplashAdListener(null)
        splashAd.setAutoLoadListener(null)
        firmRelay.discard()
        firmRelay.delegate = null
        splashAd.setAdSourceStatusListener(null)
        splashAd.destroy()
    }
}
