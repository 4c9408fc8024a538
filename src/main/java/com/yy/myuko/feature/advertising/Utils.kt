/*
 * Converts between the WindMill ad SDK's types and this module's own ad types, and builds short
 * debug strings for logs. The status listener is created inside a ProducerScope and turns each SDK
 * ad-source callback into an AdSourceEvent sent into that scope's channel, converting the SDK
 * AdInfo and WindMillError along the way. The request mappers go the other way, building SDK
 * request objects from the app's interstitial, reward and splash requests. The status mappers look
 * up the SDK enum entry whose value equals the app status id.
 */
package com.yy.myuko.feature.advertising

import co.touchlab.kermit.Logger

import com.windmill.sdk.WMAdSourceStatusListener
import com.windmill.sdk.WindMillConsentStatus
import com.windmill.sdk.WindMillError
import com.windmill.sdk.WindMillUserAgeStatus
import com.windmill.sdk.interstitial.WMInterstitialAdRequest
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.reward.WMRewardAdRequest
import com.windmill.sdk.splash.WMSplashAdRequest
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.error.AdapterError
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.status.ConsentStatus
import com.yy.myuko.feature.advertising.status.UserAgeStatus
import com.yy.myuko.feature.advertising.types.interstitial.InterstitialAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdRequest
import com.yy.myuko.feature.advertising.types.splash.SplashAdRequest

import kotlinx.coroutines.channels.ProducerScope

internal val toBidDebugLogger: Logger = logger("Advertising.ToBid")

/**
 * Each callback uses trySend, which does not suspend, so the SDK callback thread is not held up;
 * when the channel is full or closed the event is dropped and the failed result is ignored.
 */
internal fun ProducerScope<AdSourceEvent>.adSourceStatusListener(): WMAdSourceStatusListener =
    object : WMAdSourceStatusListener {
        // Failure callbacks convert the SDK error with toAdapterError, so a null extra code or
        // null message arrives as an empty string.
        override fun onAdSourceBiddingFailed(adInfo: AdInfo, errorMessage: WindMillError) {
            trySend(AdSourceEvent.BiddingFailed(adInfo.toAdInfo(), errorMessage.toAdapterError()))
        }

        override fun onAdSourceBiddingStart(adInfo: AdInfo) {
            trySend(AdSourceEvent.BiddingStart(adInfo.toAdInfo()))
        }

        override fun onAdSourceBiddingSuccess(adInfo: AdInfo) {
            trySend(AdSourceEvent.BiddingSuccess(adInfo.toAdInfo()))
        }

        override fun onAdSourceLoadFailed(adInfo: AdInfo, errorMessage: WindMillError) {
            trySend(AdSourceEvent.LoadFailed(adInfo.toAdInfo(), errorMessage.toAdapterError()))
        }

        override fun onAdSourceLoadStart(adInfo: AdInfo) {
            trySend(AdSourceEvent.LoadStart(adInfo.toAdInfo()))
        }

        override fun onAdSourceLoadSuccess(adInfo: AdInfo) {
            trySend(AdSourceEvent.LoadSuccess(adInfo.toAdInfo()))
        }
    }

/**
 * Codes that fromCode recognises give the matching AdError with the SDK message copied onto it;
 * any other code falls through to AdError.Unknown, which keeps the raw code and message.
 */
internal fun WindMillError.toAdError(): AdError {
    return AdError.fromCode(errorCode)
        ?.apply { message = this@toAdError.message }
        ?: AdError.Unknown(
            code = errorCode,
            message = message
        )
}

/**
 * The return type is fully qualified because the SDK class and the module model share the name
 * AdInfo; eCPM is read through the SDK getter geteCPM, and snake_case SDK fields map to camelCase
 * properties.
 */
internal fun AdInfo.toAdInfo(): com.yy.myuko.feature.advertising.model.AdInfo {
    return com.yy.myuko.feature.advertising.model.AdInfo(
        placementId = placementId,
        networkPlacementId = networkPlacementId,
        networkId = networkId,
        networkName = networkName,
        groupId = groupId,
        abFlag = abFlag,
        loadPriority = loadPriority,
        playPriority = playPriority,
        eCPM = geteCPM(),
        currency = currency,
        isHeaderBidding = isHeaderBidding,
        loadId = loadId,
        userId = userId,
        adType = adType,
        networkAdType = network_adType,
        rewardTiming = reward_timing,
        scene = scene,
        pecpm = pecpm,
        options = options,
        networkOptions = netWorkOptions,
        bidType = bidType,
        adSourceIndex = adSourceIndex,
        channelObject = channelObject
    )
}

/**
 * A null extra code and a null message are both replaced with empty strings, so the resulting
 * AdapterError never holds null for them.
 */
internal fun WindMillError.toAdapterError(): AdapterError = AdapterError(
    errorCode = errorCode,
    externalErrorCode = extraErrorCode ?: "",
    message = message.orEmpty()
)

internal fun WindMillError.toDebugMessage(): String {
    // A null message prints as the text null.
    return "code=$errorCode, message=$message"
}

/**
 * Null, empty and whitespace-only text all become "<empty>"; for example "  " gives "<empty>",
 * while "timeout" is returned unchanged.
 */
internal fun String?.toLoadFailDebugMessage(): String {
    return this?.takeIf { it.isNotBlank() } ?: "<empty>"
}

/**
 * Arguments are passed by position, so their order must follow the SDK constructor; the splash
 * mapper also forwards appTitle, appDesc and disableAutoHideAd.
 */
internal fun InterstitialAdRequest.toWMInterstitialAdRequest() =
    WMInterstitialAdRequest(placementId, userId, options)

internal fun RewardAdRequest.toWMRewardAdRequest() =
    WMRewardAdRequest(placementId, userId, options)

internal fun SplashAdRequest.toWMSplashAdRequest() =
    WMSplashAdRequest(placementId, userId, options, appTitle, appDesc, disableAutoHideAd)

/**
 * Finds the SDK age-status entry whose value equals this status id; if no entry matches, !! throws
 * a NullPointerException instead of returning null.
 */
internal fun UserAgeStatus.toWindMillConsentStatus(): WindMillUserAgeStatus =
    // 理论上enum永远不会越界
    WindMillUserAgeStatus.entries.firstOrNull { it.value == this.id }!!

/**
 * Joins the fields that identify one ad source and one load attempt into a single log line.
 */
internal fun AdInfo.toDebugMessage(): String {
    return "placementId=$placementId, networkId=$networkId, networkName=$networkName, networkPlacementId=$networkPlacementId, " +
        "loadId=$loadId, adType=$adType, sourceIndex=$adSourceIndex"
}

/**
 * Same lookup for GDPR consent: the entry whose value equals id is returned, and no match throws a
 * NullPointerException.
 */
internal fun ConsentStatus.toWindMillConsentStatus(): WindMillConsentStatus =
    // 理论上enum永远不会越界
    WindMillConsentStatus.entries.firstOrNull { it.value == this.id }!!
