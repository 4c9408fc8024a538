/*
 * Declares the JSON shapes of the events the host sends back for each ad form and for each
 * waterfall source. Each sealed interface is decoded polymorphically, picking a subtype by its
 * SerialName; fields with defaults may be left out of the JSON, while a failure event without a
 * message fails to decode. All three forms share loaded, init_failed, load_failed, shown,
 * show_failed, clicked and closed, and only the reward form adds play_started, play_ended and
 * rewarded. The source event is a plain class with no tag.
 */
package com.yy.myuko.feature.honeyad.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Events of one reward ad, as the host reports them (tagged by "type"). */
@Serializable
sealed interface HoneyRewardAdEvent {
    /**
     * As a data object this case has no fields, so its JSON needs nothing beyond the tag.
     */
    @Serializable @SerialName("loaded")
    data object Loaded : HoneyRewardAdEvent

    /** The SDK or the host bridge could not start. */
    @Serializable @SerialName("init_failed")
    data class InitFailed(val code: String? = null, val message: String) : HoneyRewardAdEvent

    /**
     * code may be absent or null; message is required.
     */
    @Serializable @SerialName("load_failed")
    data class LoadFailed(val code: String? = null, val message: String) : HoneyRewardAdEvent

    @Serializable @SerialName("shown")
    data object Shown : HoneyRewardAdEvent

    @Serializable @SerialName("show_failed")
    data class ShowFailed(val code: String? = null, val message: String) : HoneyRewardAdEvent

    @Serializable @SerialName("clicked")
    data object Clicked : HoneyRewardAdEvent

    @Serializable @SerialName("play_started")
    data object PlayStarted : HoneyRewardAdEvent

    @Serializable @SerialName("play_ended")
    data object PlayEnded : HoneyRewardAdEvent

    /**
     * isRewarded defaults to true, so a bare rewarded tag decodes as Rewarded(isRewarded = true,
     * transactionId = null); a false value has to be sent explicitly.
     */
    @Serializable @SerialName("rewarded")
    data class Rewarded(val isRewarded: Boolean = true, val transactionId: String? = null) : HoneyRewardAdEvent

    /**
     * The only case for which isClosed below is true.
     */
    @Serializable @SerialName("closed")
    data object Closed : HoneyRewardAdEvent

    /** True for the event that ends the ad's showing. */
    val isClosed: Boolean get() = this is Closed
}

/** Events of one interstitial ad, as the host reports them (tagged by "type"). */
@Serializable
sealed interface HoneyInterstitialAdEvent {
    /**
     * Same tags as the reward events without the play and reward cases, so a reward-only tag such
     * as "rewarded" does not decode as an interstitial event.
     */
    @Serializable @SerialName("loaded")
    data object Loaded : HoneyInterstitialAdEvent

    @Serializable @SerialName("init_failed")
    data class InitFailed(val code: String? = null, val message: String) : HoneyInterstitialAdEvent

    @Serializable @SerialName("load_failed")
    data class LoadFailed(val code: String? = null, val message: String) : HoneyInterstitialAdEvent

    @Serializable @SerialName("shown")
    data object Shown : HoneyInterstitialAdEvent

    @Serializable @SerialName("show_failed")
    data class ShowFailed(val code: String? = null, val message: String) : HoneyInterstitialAdEvent

    @Serializable @SerialName("clicked")
    data object Clicked : HoneyInterstitialAdEvent

    @Serializable @SerialName("closed")
    data object Closed : HoneyInterstitialAdEvent

    /**
     * Same rule as the reward form: true only for Closed.
     */
    val isClosed: Boolean get() = this is Closed
}

/** Events of one splash ad, as the host reports them (tagged by "type"). */
@Serializable
sealed interface HoneySplashAdEvent {
    /**
     * Same cases as the interstitial events, under the same tags.
     */
    @Serializable @SerialName("loaded")
    data object Loaded : HoneySplashAdEvent

    @Serializable @SerialName("init_failed")
    data class InitFailed(val code: String? = null, val message: String) : HoneySplashAdEvent

    @Serializable @SerialName("load_failed")
    data class LoadFailed(val code: String? = null, val message: String) : HoneySplashAdEvent

    @Serializable @SerialName("shown")
    data object Shown : HoneySplashAdEvent

    @Serializable @SerialName("show_failed")
    data class ShowFailed(val code: String? = null, val message: String) : HoneySplashAdEvent

    @Serializable @SerialName("clicked")
    data object Clicked : HoneySplashAdEvent

    @Serializable @SerialName("closed")
    data object Closed : HoneySplashAdEvent

    /**
     * True only for Closed.
     */
    val isClosed: Boolean get() = this is Closed
}

/** One waterfall source's status in the host (started, succeeded, failed ...). */
@Serializable
data class HoneyAdSourceEvent(
    val placementId: String,
    val sourceName: String,
    val status: String,
    val code: String? = null,
    val message: String? = null,
)
