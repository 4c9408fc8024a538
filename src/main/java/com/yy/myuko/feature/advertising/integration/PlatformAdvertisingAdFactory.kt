package com.yy.myuko.feature.advertising.integration

import android.content.Context
import com.yy.myuko.feature.advertising.types.interstitial.InterstitialAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdState
import com.yy.myuko.feature.advertising.types.splash.SplashAdRequest

/** The platform's ad factory: preload pools per ad type and reward states. */
interface PlatformAdvertisingAdFactory {
    fun preloadSplashAd(request: SplashAdRequest): Result<Unit>
    fun isSplashAdPreloaded(placementId: String): Result<Boolean>
    fun clearSplashAd(placementId: String): Result<Unit>
    fun clearAllSplashAds(): Result<Unit>

    fun preloadInterstitialAd(request: InterstitialAdRequest): Result<Unit>
    fun isInterstitialAdPreloaded(placementId: String): Result<Boolean>
    fun clearInterstitialAd(placementId: String): Result<Unit>
    fun clearAllInterstitialAds(): Result<Unit>

    fun preloadRewardAd(request: RewardAdRequest): Result<Unit>
    fun isRewardAdPreloaded(placementId: String): Result<Boolean>
    fun clearRewardAd(placementId: String): Result<Unit>
    fun clearAllRewardAds(): Result<Unit>

    /** A reward state (real, mocked or ABI-disabled); [autoLoad] takes it from the preload pool. */
    fun createRewardAdState(context: Context, request: RewardAdRequest, autoLoad: Boolean): Result<Any>
}

/** This platform's factory. */
val platformAdvertisingAdFactory: PlatformAdvertisingAdFactory by lazy { AndroidPlatformAdvertisingAdFactory() }

/** [PlatformAdvertisingAdFactory] calls with the reward state typed as [RewardAdState]. */
internal class AdvertisingAdFactoryDelegate(
    private val platform: PlatformAdvertisingAdFactory,
) : PlatformAdvertisingAdFactory by platform {
    override fun createRewardAdState(context: Context, request: RewardAdRequest, autoLoad: Boolean): Result<RewardAdState> =
        platform.createRewardAdState(context, request, autoLoad).map { it as RewardAdState }
}
