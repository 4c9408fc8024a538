/*
 * Implements the Android ad factory: interstitial, reward and splash calls to preload, check
 * readiness or clear are sent to shared preloaders, and reward ad states are built on request.
 * Preload and readiness calls check the fill-mock hook first, and clear calls do not. The pool
 * helper swaps in a no-op preloader when the ABI gate says the SDK is unsupported. Reward state
 * creation tries a slot mock, then a reward mock, then the ABI gate, and only then binds a host
 * activity and builds a real state. Preload, query and clear calls run in runCatching, so
 * preloader exceptions come back as failed Results.
 */
package com.yy.myuko.feature.advertising.integration

import android.content.Context

import com.yy.myuko.core.platform.findActivity
import com.yy.myuko.feature.advertising.Abi32DisabledAdPreloader
import com.yy.myuko.feature.advertising.Abi32DisabledRewardAdState
import com.yy.myuko.feature.advertising.ActivityHolder
import com.yy.myuko.feature.advertising.AdAbiGate
import com.yy.myuko.feature.advertising.AdFillMockHook
import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.feature.advertising.preload.AdPreloader
import com.yy.myuko.feature.advertising.preload.createAndroidRewardAdState
import com.yy.myuko.feature.advertising.preload.interstitialPreloader
import com.yy.myuko.feature.advertising.preload.rewardPreloader
import com.yy.myuko.feature.advertising.preload.splashPreloader
import com.yy.myuko.feature.advertising.types.interstitial.InterstitialAdRequest
import com.yy.myuko.feature.advertising.types.mock.adFillMockLog
import com.yy.myuko.feature.advertising.types.mock.selectMockPresenter
import com.yy.myuko.feature.advertising.types.mock.MockAdPresenter
import com.yy.myuko.feature.advertising.types.mock.MockRewardAdState
import com.yy.myuko.feature.advertising.types.mock.MockSlotAdState
import com.yy.myuko.feature.advertising.types.reward.RewardAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdState
import com.yy.myuko.feature.advertising.types.splash.SplashAdRequest

/**
 * The suppression covers the unchecked preloader cast inside pool.
 */
@Suppress("UNCHECKED_CAST")
class AndroidPlatformAdvertisingAdFactory : PlatformAdvertisingAdFactory {
    override fun preloadInterstitialAd(request: InterstitialAdRequest): Result<Unit> = runCatching {
        // With interstitial mocking on, preload does nothing and still returns success.
        if (AdFillMockHook.mocks(AdFillMockType.Interstitial)) return@runCatching
        pool(interstitialPreloader).preload(request)
    }

    override fun isInterstitialAdPreloaded(placementId: String): Result<Boolean> = runCatching {
        // While mocked, readiness is always false, so no real interstitial is ever reported as
        // available.
        if (AdFillMockHook.mocks(AdFillMockType.Interstitial)) return@runCatching false
        pool(interstitialPreloader).isReady(placementId)
    }

    override fun clearInterstitialAd(placementId: String): Result<Unit> = runCatching {
        pool(interstitialPreloader).clear(placementId)
    }

    override fun clearAllInterstitialAds(): Result<Unit> = runCatching {
        pool(interstitialPreloader).clearAll()
    }

    // Swaps in a no-op preloader when the ad SDK is not supported on this ABI.
    private fun <R> pool(preloader: AdPreloader<in R>): AdPreloader<R> =
        if (AdAbiGate.supported) {
            // The cast narrows AdPreloader<in R> to AdPreloader<R>. It is not checked at runtime.
            preloader as AdPreloader<R>
        } else {
            // A new no-op preloader is built on every call, so it keeps no state between calls.
            Abi32DisabledAdPreloader()
        }

    override fun createRewardAdState(
        context: Context,
        request: RewardAdRequest,
        autoLoad: Boolean,
    ): Result<Any> {
        // A slot mock takes precedence over everything else. Null means there is no slot mock, and
        // the normal reward path runs.
        val slotMock = AdFillMockHook.slotMock(request.options)
            ?: return createRewardAdStateForRewardSlot(context, request, autoLoad)
        adFillMockLog(request.placementId, slotMock, "skip", "reason=sdk_bypassed")
        // Portrait is true only for a Pause slot mock with pausePortrait set. For example, a
        // Reward slot mock gives false whatever pausePortrait returns.
        val portrait =
            slotMock == AdFillMockType.Pause &&
                AdFillMockHook.pausePortrait()
        return Result.success(
            MockSlotAdState(
                placementId = request.placementId,
                presenter = mockPresenter(context, slotMock),
                type = slotMock,
                portrait = portrait,
            )
        )
    }

    /**
     * Reward preload follows the same mock-then-pool order as interstitial.
     */
    override fun preloadRewardAd(request: RewardAdRequest): Result<Unit> = runCatching {
        if (AdFillMockHook.mocks(AdFillMockType.Reward)) return@runCatching
        pool(rewardPreloader).preload(request)
    }

    override fun isRewardAdPreloaded(placementId: String): Result<Boolean> = runCatching {
        if (AdFillMockHook.mocks(AdFillMockType.Reward)) return@runCatching false
        pool(rewardPreloader).isReady(placementId)
    }

    override fun clearRewardAd(placementId: String): Result<Unit> = runCatching {
        pool(rewardPreloader).clear(placementId)
    }

    override fun clearAllRewardAds(): Result<Unit> = runCatching {
        pool(rewardPreloader).clearAll()
    }

    /**
     * Splash calls repeat that pattern, gated on the Splash mock type.
     */
    override fun preloadSplashAd(request: SplashAdRequest): Result<Unit> = runCatching {
        if (AdFillMockHook.mocks(AdFillMockType.Splash)) return@runCatching
        pool(splashPreloader).preload(request)
    }

    override fun isSplashAdPreloaded(placementId: String): Result<Boolean> = runCatching {
        if (AdFillMockHook.mocks(AdFillMockType.Splash)) return@runCatching false
        pool(splashPreloader).isReady(placementId)
    }

    override fun clearSplashAd(placementId: String): Result<Unit> = runCatching {
        pool(splashPreloader).clear(placementId)
    }

    override fun clearAllSplashAds(): Result<Unit> = runCatching {
        pool(splashPreloader).clearAll()
    }

    // Prefers the currently tracked activity, falling back to the one behind the context.
    private fun mockPresenter(context: Context, type: AdFillMockType? = null): MockAdPresenter =
        selectMockPresenter(type) {
            // A findActivity failure is turned into null, so the selector gets null when neither
            // source yields an activity.
            ActivityHolder.current ?: runCatching { context.findActivity() }.getOrNull()
        }

    private fun createRewardAdStateForRewardSlot(
        context: Context,
        request: RewardAdRequest,
        autoLoad: Boolean,
    ): Result<Any> {
        // The reward mock is checked before the ABI gate, so mocked rewards still work on
        // unsupported ABIs.
        if (AdFillMockHook.mocks(AdFillMockType.Reward)) {
            adFillMockLog(request.placementId, AdFillMockType.Reward, "skip", "reason=sdk_bypassed")
            return Result.success(
                MockRewardAdState(
                    placementId = request.placementId,
                    presenter = mockPresenter(context),
                    userId = request.userId,
                )
            )
        }
        // On unsupported ABIs a disabled state is returned without looking at the context or the
        // activity holder.
        if (!AdAbiGate.supported) {
            return Result.success(
                Abi32DisabledRewardAdState(
                    placementId = request.placementId,
                )
            )
        }
        return runCatching {
            // Any exception from findActivity becomes null here, so a non-activity context falls
            // back to the holder.
            val foundActivity = runCatching { context.findActivity() }.getOrNull()
            if (foundActivity != null) {
                ActivityHolder.bindHostActivity(foundActivity)
            }
            // The holder's current activity is read after binding and wins over foundActivity. The
            // exception inside runCatching becomes a failed Result.
            val activity = ActivityHolder.current ?: foundActivity
                ?: throw IllegalStateException("Advertising requires a foreground Android Activity.")
            if (autoLoad) {
                // This path calls rewardPreloader directly rather than through pool(); the
                // ABI gate above has already returned for unsupported ABIs.
                rewardPreloader.acquire(request, activity) as RewardAdState
            } else {
                // Without autoLoad, the state is created directly instead of being acquired from
                // the preloader.
                createAndroidRewardAdState(request, activity, false)
            }
        }
    }

}
