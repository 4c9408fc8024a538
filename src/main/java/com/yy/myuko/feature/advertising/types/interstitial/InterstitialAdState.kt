/*
 * Models an interstitial handle and the SDK callbacks as events. Load results carry only the
 * placement id, playback and user actions carry the AdInfo of the served ad, and failures pair an
 * AdError with the placement.
 */
package com.yy.myuko.feature.advertising.types.interstitial

import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.model.AdInfo

/** One interstitial ad of the SDK. */
interface InterstitialAdState {
    val isReady: Boolean

    /**
     * options defaults to null and takes string values only.
     */
    fun showAd(options: HashMap<String, String>? = null)
}

/** Interstitial callbacks of the SDK as values. */
sealed class InterstitialAdEvent {
    data class LoadSuccess(val placementId: String) : InterstitialAdEvent()
    data class LoadError(val error: AdError, val placementId: String) : InterstitialAdEvent()
    data class PlayStart(val adInfo: AdInfo) : InterstitialAdEvent()
    data class PlayError(val error: AdError, val placementId: String) : InterstitialAdEvent()
    data class PlayEnd(val adInfo: AdInfo) : InterstitialAdEvent()
    data class Clicked(val adInfo: AdInfo) : InterstitialAdEvent()
    data class Closed(val adInfo: AdInfo) : InterstitialAdEvent()
    /**
     * Auto-load results are separate cases from LoadSuccess and LoadError, so an exhaustive when
     * must handle both pairs.
     */
    data class AutoLoadSuccess(val placementId: String) : InterstitialAdEvent()
    data class AutoLoadFail(val error: AdError, val placementId: String) : InterstitialAdEvent()
}
