/*
 * Each SDK splash callback maps to one event type. Load results carry the placement id, present,
 * click and close events carry the mapped AdInfo, and failures also carry the mapped AdError.
 */
package com.yy.myuko.feature.advertising.types.splash

import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.model.AdInfo

sealed class SplashAdEvent {
    data class Closed(val adInfo: AdInfo) : SplashAdEvent()
    data class Clicked(val adInfo: AdInfo) : SplashAdEvent()
    data class FailToLoad(val error: AdError, val placementId: String) : SplashAdEvent()
    data class FailToPresent(val error: AdError, val placementId: String) : SplashAdEvent()
    data class SuccessLoad(val placementId: String) : SplashAdEvent()
    data class SuccessPresent(val adInfo: AdInfo) : SplashAdEvent()
    /**
     * These are kept separate from FailToLoad and SuccessLoad, even though the relay treats both
     * outcomes the same way.
     */
    data class AutoLoadFail(val error: AdError, val placementId: String) : SplashAdEvent()
    data class AutoLoadSuccess(val placementId: String) : SplashAdEvent()
}
