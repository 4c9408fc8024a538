/*
 * Offers one process-wide entry point for preloading, checking, clearing and creating state for
 * splash, interstitial and reward ads. Every function passes its arguments unchanged to one shared
 * delegate and returns whatever the delegate returns, so behaviour and return types come from the
 * delegate. The delegate is built from platformAdvertisingAdFactory on the first call to any
 * function, and every later call reuses that same instance.
 */
package com.yy.myuko.feature.advertising.integration

import android.content.Context
import com.yy.myuko.feature.advertising.types.interstitial.InterstitialAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdRequest
import com.yy.myuko.feature.advertising.types.splash.SplashAdRequest

object AdvertisingAdFactory {
    // Wraps the platform implementation, created on first use.
    private val delegate by lazy {
        // The default lazy mode is synchronized, so concurrent first calls still build only one
        // delegate.
        AdvertisingAdFactoryDelegate(platformAdvertisingAdFactory)
    }

    fun preloadSplashAd(request: SplashAdRequest) = delegate.preloadSplashAd(request)
    fun isSplashAdPreloaded(placementId: String) = delegate.isSplashAdPreloaded(placementId)
    fun clearSplashAd(placementId: String) = delegate.clearSplashAd(placementId)
    fun clearAllSplashAds() = delegate.clearAllSplashAds()

    fun preloadInterstitialAd(request: InterstitialAdRequest) = delegate.preloadInterstitialAd(request)
    fun isInterstitialAdPreloaded(placementId: String) = delegate.isInterstitialAdPreloaded(placementId)
    fun clearInterstitialAd(placementId: String) = delegate.clearInterstitialAd(placementId)
    fun clearAllInterstitialAds() = delegate.clearAllInterstitialAds()

    fun preloadRewardAd(request: RewardAdRequest) = delegate.preloadRewardAd(request)
    fun isRewardAdPreloaded(placementId: String) = delegate.isRewardAdPreloaded(placementId)
    fun clearRewardAd(placementId: String) = delegate.clearRewardAd(placementId)
    fun clearAllRewardAds() = delegate.clearAllRewardAds()
    fun createRewardAdState(
        context: Context,
        request: RewardAdRequest,
        isVisible: Boolean
    ) = delegate.createRewardAdState(context, request, isVisible)
}
