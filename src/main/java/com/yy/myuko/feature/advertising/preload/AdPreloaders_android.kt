/*
 * Wires the three ad formats into the preload layer. Each public accessor checks
 * AdAbiGate.supported and returns either the shared AndroidAdPreloader for its format or an
 * Abi32DisabledAdPreloader. Each shared preloader is given how to read a request's placement id
 * and options, plus a factory that converts the request to its WM form before building the
 * matching Android ad state. Interstitial and reward loads are also routed through
 * KsStartGate.submit.
 */
package com.yy.myuko.feature.advertising.preload

import android.app.Activity
import com.yy.myuko.feature.advertising.Abi32DisabledAdPreloader
import com.yy.myuko.feature.advertising.AdAbiGate
import com.yy.myuko.feature.advertising.KsStartGate
import com.yy.myuko.feature.advertising.toWMInterstitialAdRequest
import com.yy.myuko.feature.advertising.toWMRewardAdRequest
import com.yy.myuko.feature.advertising.toWMSplashAdRequest
import com.yy.myuko.feature.advertising.types.interstitial.AndroidInterstitialAdState
import com.yy.myuko.feature.advertising.types.interstitial.InterstitialAdRequest
import com.yy.myuko.feature.advertising.types.reward.AndroidRewardAdState
import com.yy.myuko.feature.advertising.types.reward.RewardAdRequest
import com.yy.myuko.feature.advertising.types.splash.AndroidSplashAdState
import com.yy.myuko.feature.advertising.types.splash.SplashAdRequest

/**
 * AdAbiGate.supported is checked on every call, so the choice follows its current value.
 */
fun interstitialAdPreloader(): AdPreloader<InterstitialAdRequest> =
    if (AdAbiGate.supported) interstitialPreloader else Abi32DisabledAdPreloader()

fun rewardAdPreloader(): AdPreloader<RewardAdRequest> =
    if (AdAbiGate.supported) rewardPreloader else Abi32DisabledAdPreloader()

fun splashAdPreloader(): AdPreloader<SplashAdRequest> =
    if (AdAbiGate.supported) splashPreloader else Abi32DisabledAdPreloader()

/**
 * All three factories pass activity and siblings through unchanged; only the request is converted.
 */
internal fun createAndroidInterstitialAdState(
    request: InterstitialAdRequest,
    activity: Activity,
    siblings: Boolean,
): AndroidInterstitialAdState =
    AndroidInterstitialAdState(request.toWMInterstitialAdRequest(), activity, siblings)

fun createAndroidRewardAdState(
    request: RewardAdRequest,
    activity: Activity,
    siblings: Boolean,
): AndroidRewardAdState =
    AndroidRewardAdState(request.toWMRewardAdRequest(), activity, siblings)

internal fun createAndroidSplashAdState(
    request: SplashAdRequest,
    activity: Activity,
    siblings: Boolean,
): AndroidSplashAdState =
    AndroidSplashAdState(request.toWMSplashAdRequest(), activity, siblings)

/**
 * Null interstitial options become an empty map, so this preloader never gets null options, and
 * its background loads go to KsStartGate.submit rather than starting directly.
 */
val interstitialPreloader = AndroidAdPreloader(
    placementIdOf = InterstitialAdRequest::placementId,
    optionsOf = { it.options ?: emptyMap() },
    factory = { request, activity, siblings ->
        createAndroidInterstitialAdState(request, activity, siblings)
    },
    backgroundLoadGate = KsStartGate::submit,
)

/**
 * Set up like interstitial, except that options are passed on exactly as the request returns them.
 */
val rewardPreloader = AndroidAdPreloader(
    placementIdOf = RewardAdRequest::placementId,
    optionsOf = RewardAdRequest::options,
    factory = { request, activity, siblings ->
        createAndroidRewardAdState(request, activity, siblings)
    },
    backgroundLoadGate = KsStartGate::submit,
)

/**
 * Unlike interstitial and reward, splash sets no backgroundLoadGate, so its loads are not submitted
 * through KsStartGate.
 */
val splashPreloader = AndroidAdPreloader(
    placementIdOf = SplashAdRequest::placementId,
    optionsOf = SplashAdRequest::options,
    factory = { request, activity, siblings ->
        createAndroidSplashAdState(request, activity, siblings)
    },
)
