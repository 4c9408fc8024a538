/*
 * A rewarded ad is driven by calls that return nothing: loadAd, showAd and destroy. Their outcomes
 * arrive later on rewardedAdEvent, while per-source waterfall progress comes separately on
 * adSourceStatusEvent.
 */
package com.yy.myuko.feature.advertising.types.reward

import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.model.AdInfo
import kotlinx.coroutines.flow.Flow

/** One rewarded ad of the SDK: load, show, its events and the waterfall's source events. */
interface RewardAdState {
    val isReady: Boolean

    fun adSourceStatusEvent(): Flow<AdSourceEvent>

    fun rewardedAdEvent(): Flow<RewardAdEvent>

    fun loadAd()

    /**
     * Unlike the interstitial showAd, options here is a read-only Map.
     */
    fun showAd(options: Map<String, String>? = null)

    fun destroy()
}

/** Rewarded-ad callbacks of the SDK as values. */
sealed class RewardAdEvent {
    data class LoadSuccess(val placementId: String) : RewardAdEvent()
    /**
     * LoadError, PlayError and AutoLoadFail each carry loadFailMessages beside the AdError. It
     * defaults to empty text, and being a data class field it takes part in equality.
     */
    data class LoadError(val error: AdError, val placementId: String, val loadFailMessages: String = "") : RewardAdEvent()
    data class PlayStart(val adInfo: AdInfo) : RewardAdEvent()
    data class PlayError(val error: AdError, val placementId: String, val loadFailMessages: String = "") : RewardAdEvent()
    data class PlayEnd(val adInfo: AdInfo) : RewardAdEvent()
    data class Clicked(val adInfo: AdInfo) : RewardAdEvent()
    data class Closed(val adInfo: AdInfo) : RewardAdEvent()
    /**
     * Pairs the served ad's AdInfo with the RewardInfo granted.
     */
    data class Rewarded(val adInfo: AdInfo, val reward: RewardInfo) : RewardAdEvent()
    data class AutoLoadSuccess(val placementId: String) : RewardAdEvent()
    data class AutoLoadFail(val error: AdError, val placementId: String, val loadFailMessages: String = "") : RewardAdEvent()
}
