/*
 * Adapts the Advertising SDK and AdvertisingAdFactory to AdvertisingPort on Android. initialize
 * suspends until the SDK reports through the success or failure callback class, or until init
 * itself throws, and each path resumes only while the continuation is active. Reward sessions,
 * preloads, preload checks and clears are passed on by ad type to the factory, with outcomes
 * returned as Result values. Banner and Native keys get an UnsupportedOperationException failure
 * for preload checks and clears.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import android.content.Context

import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.advertising.Advertising
import com.yy.myuko.feature.advertising.integration.AdvertisingAdFactory

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class ProductionAdvertisingPort(
    private val context: Context
) : AdvertisingPort {


    /**
     * Evaluated once at construction. If currentPlatform() throws, the port reports that the
     * platform is unsupported instead of failing to construct.
     */
    override val isPlatformSupported: Boolean =
        runCatching {
            currentPlatform() is Platform.Android
        }.getOrDefault(false)


    override suspend fun initialize(
        config: AdvertisingPortConfig
    ): Result<Unit> {

        // One of three paths resumes this: the success callback, the failure callback, or the
        // onFailure block below when init throws synchronously.
        return suspendCancellableCoroutine { continuation ->
            runCatching {
                toBidDebugLogger.d {
                    "port initialize start" +
                            ", appId=${config.appId}" +
                            ", debugEnabled=${config.debugEnabled}" +
                            ", personalized=${config.privacy.personalizedAdvertisingEnabled}" +
                            ", canUseLocation=${config.privacy.canUseLocation}" +
                            ", canUseSpaceSize=${config.privacy.canUseSpaceSize}" +
                            ", canUseSensor=${config.privacy.canUseSensor}" +
                            ", canUseSimOperator=${config.privacy.canUseSimOperator}"
                }
                Advertising.init(context) {
                    appId = config.appId
                    debugEnable = config.debugEnabled
                    // The explicit this targets the init block's receiver instead of the parameter
                    // that is also named config.
                    this.config(config.privacy.toPrivacySetting())
                    onInitSuccess = InitializeSuccessCallback(continuation, config)
                    onInitFailed = InitializeFailureCallback(continuation, config)
                }
            }.onFailure { throwable ->
                toBidDebugLogger.d(throwable) {
                    "port initialize threw, appId=${config.appId}"
                }
                // Guards against a throw that comes after a callback has already resumed, since a
                // second resume would fail.
                if (continuation.isActive) {
                    continuation.resume(Result.failure(throwable))
                }
            }
        }
    }

    override fun createReward(
        request: AdvertisingRewardRequest,
        allowPreloadedAd: Boolean
    ): Result<AdvertisingRewardSession> {
        toBidDebugLogger.d {
            "port create reward, ${request.toDebugSummary()}, allowPreloaded=$allowPreloadedAd"
        }
        // A created state is wrapped in a ProductionRewardSession, and a factory failure passes
        // through unchanged.
        return AdvertisingAdFactory.createRewardAdState(
            context,
            request.toBackendRequest(),
            allowPreloadedAd
        ).map { state ->
            ProductionRewardSession(state)
        }
    }

    override fun preload(request: AdvertisingPortRequest): Result<Unit> {
        // Used as an expression with no else branch, so the compiler needs a branch for each
        // request subtype.
        val result = when (request) {
            is AdvertisingRewardRequest ->
                AdvertisingAdFactory.preloadRewardAd(request.toBackendRequest())
            is AdvertisingInterstitialRequest ->
                AdvertisingAdFactory.preloadInterstitialAd(request.toBackendRequest())
            is AdvertisingSplashRequest ->
                AdvertisingAdFactory.preloadSplashAd(request.toBackendRequest())
        }
        // Logged after the call so that the line records whether the preload succeeded.
        toBidDebugLogger.d {
            "port preload, ${request.toDebugSummary()}, success=${result.isSuccess}"
        }
        return result
    }

    override fun isPreloaded(key: AdvertisingLeaseKey): Result<Boolean> =
        when (key.type) {
            AdType.Reward ->
                AdvertisingAdFactory.isRewardAdPreloaded(key.placementId)
            AdType.Interstitial ->
                AdvertisingAdFactory.isInterstitialAdPreloaded(key.placementId)
            AdType.Splash ->
                AdvertisingAdFactory.isSplashAdPreloaded(key.placementId)
            // Only Reward, Interstitial and Splash support preload. These two types get a failed
            // Result instead of a thrown exception.
            AdType.Banner, AdType.Native ->
                Result.failure(
                    UnsupportedOperationException("${key.type} does not support preload")
                )
        }

    override fun clearPreloaded(key: AdvertisingLeaseKey): Result<Unit> =
        when (key.type) {
            AdType.Reward ->
                AdvertisingAdFactory.clearRewardAd(key.placementId)
            AdType.Interstitial ->
                AdvertisingAdFactory.clearInterstitialAd(key.placementId)
            AdType.Splash ->
                AdvertisingAdFactory.clearSplashAd(key.placementId)
            // This is the same rejection and message as isPreloaded, so callers see one error for
            // both operations.
            AdType.Banner, AdType.Native ->
                Result.failure(
                    UnsupportedOperationException("${key.type} does not support preload")
                )
        }

    // Passes the clear operations lazily so each one is attempted independently.
    override fun clearAllPreloaded(): Result<Unit> =
        clearAdvertisingPreloadsBestEffort(
            AdvertisingAdFactory::clearAllRewardAds,
            AdvertisingAdFactory::clearAllInterstitialAds,
            AdvertisingAdFactory::clearAllSplashAds
        )
}
