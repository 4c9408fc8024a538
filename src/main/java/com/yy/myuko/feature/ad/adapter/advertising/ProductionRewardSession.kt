/*
 * Translates between the advertising port's own types and the SDK's reward, interstitial and
 * splash types. Going out, each request becomes an SDK request with its option values unwrapped,
 * and a privacy config becomes a block to run on a PlatformConfigBuilder. Coming in,
 * ProductionRewardSession wraps one RewardAdState. Its two event flows are mapped element by
 * element to port events, and every AdInfo is converted and tagged as a reward ad. Its load, show
 * and destroy calls are wrapped so that thrown exceptions come back as failed Results. Nothing is
 * stored apart from the wrapped SDK state.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.advertising.builder.PlatformConfigBuilder
import com.yy.myuko.feature.advertising.config.PrivacyConfig
import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.error.AdapterError
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.model.AdInfo
import com.yy.myuko.feature.advertising.status.ConsentStatus
import com.yy.myuko.feature.advertising.status.UserAgeStatus
import com.yy.myuko.feature.advertising.types.interstitial.InterstitialAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdEvent
import com.yy.myuko.feature.advertising.types.reward.RewardAdRequest
import com.yy.myuko.feature.advertising.types.reward.RewardAdState
import com.yy.myuko.feature.advertising.types.splash.SplashAdRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** [AdvertisingRewardSession] over one SDK [RewardAdState]. */
internal class ProductionRewardSession(
    private val state: RewardAdState,
) : AdvertisingRewardSession {
    /**
     * The SDK flow is obtained once, at construction. The conversion runs per element for each
     * collector, and nothing is buffered here.
     */
    override val events: Flow<AdvertisingPortEvent> = state.rewardedAdEvent().map { it.toPortEvent() }

    override val sourceEvents: Flow<AdvertisingPortSourceEvent> = state.adSourceStatusEvent().map { it.toPortSourceEvent() }

    /**
     * Any exception thrown by the SDK call is caught and returned as Result.failure instead of
     * propagating. The same holds for show and destroy.
     */
    override fun load(): Result<Unit> = runCatching { state.loadAd() }

    /**
     * The options go to the SDK unchanged, including null.
     */
    override fun show(options: Map<String, String>?): Result<Unit> = runCatching { state.showAd(options) }

    override fun destroy(): Result<Unit> = runCatching { state.destroy() }
}

/**
 * A null SDK message becomes the empty string, and the numeric code is carried as text. Callers
 * that have no network messages get an empty adnMessages.
 */
private fun AdError.toPortError(adnMessages: String = ""): AdvertisingPortError =
    AdvertisingPortError(code = code.toString(), message = message.orEmpty(), adnMessages = adnMessages)

/**
 * The adapter error's externalErrorCode fills the adnMessages slot, so source-event failures carry
 * it where load failures carry loadFailMessages.
 */
private fun AdapterError.toPortError(): AdvertisingPortError =
    AdvertisingPortError(code = errorCode.toString(), message = message, adnMessages = externalErrorCode)

/**
 * The type is set to Reward for every converted AdInfo, source events included. A null options map
 * gives an empty extra. Entries whose values are not text, boolean or number are dropped: {"a" to
 * 1, "b" to listOf<Int>()} becomes {"a" to Number(1.0)}.
 */
private fun AdInfo.toPortAdInfo(): AdvertisingPortAdInfo =
    AdvertisingPortAdInfo(
        placementId = placementId,
        networkId = networkId,
        networkName = networkName,
        groupId = groupId,
        abFlag = abFlag,
        loadPriority = loadPriority,
        playPriority = playPriority,
        ecpm = eCPM,
        currency = currency,
        isHeaderBidding = isHeaderBidding,
        loadId = loadId,
        userId = userId,
        type = AdType.Reward,
        rewardTiming = rewardTiming,
        scene = scene,
        bidType = bidType,
        sourceIndex = adSourceIndex,
        extra = options.orEmpty().mapNotNull { (key, value) -> value.toAdvertisingValueOrNull()?.let { key to it } }.toMap(),
    )

/**
 * Every Number subtype is widened to Double, so Int 3 becomes Number(3.0). A Long above 2^53 loses
 * precision.
 */
private fun Any.toAdvertisingValueOrNull(): AdvertisingValue? = when (this) {
    is String -> AdvertisingValue.Text(this)
    is Boolean -> AdvertisingValue.Bool(this)
    is Number -> AdvertisingValue.Number(toDouble())
    else -> null
}

/**
 * LoadError, PlayError and AutoLoadFail all pass loadFailMessages as the network message text. The
 * when has no else branch, so an added event subtype stops this from compiling until it is mapped.
 */
private fun RewardAdEvent.toPortEvent(): AdvertisingPortEvent = when (this) {
    is RewardAdEvent.LoadSuccess -> AdvertisingPortEvent.Loaded(placementId)
    is RewardAdEvent.LoadError -> AdvertisingPortEvent.LoadFailed(error.toPortError(loadFailMessages), placementId)
    is RewardAdEvent.PlayStart -> AdvertisingPortEvent.PlayStarted(adInfo.toPortAdInfo())
    is RewardAdEvent.PlayError -> AdvertisingPortEvent.ShowFailed(error.toPortError(loadFailMessages), placementId)
    is RewardAdEvent.PlayEnd -> AdvertisingPortEvent.PlayEnded(adInfo.toPortAdInfo())
    is RewardAdEvent.Clicked -> AdvertisingPortEvent.Clicked(adInfo.toPortAdInfo())
    is RewardAdEvent.Closed -> AdvertisingPortEvent.Closed(adInfo.toPortAdInfo())
    is RewardAdEvent.Rewarded -> AdvertisingPortEvent.RewardEarned(
        adInfo.toPortAdInfo(),
        AdvertisingPortRewardInfo(
            isRewarded = reward.isRewarded,
            userId = reward.userId,
            transactionId = reward.transId,
            thirdPartyTransactionId = reward.thirdTransId,
        ),
    )
    is RewardAdEvent.AutoLoadSuccess -> AdvertisingPortEvent.AutoLoadSucceeded(placementId)
    is RewardAdEvent.AutoLoadFail -> AdvertisingPortEvent.AutoLoadFailed(error.toPortError(loadFailMessages), placementId)
}

/**
 * Failures here use the AdapterError overload, unlike the reward events, which use AdError.
 */
private fun AdSourceEvent.toPortSourceEvent(): AdvertisingPortSourceEvent = when (this) {
    is AdSourceEvent.BiddingStart -> AdvertisingPortSourceEvent.BiddingStart(adInfo.toPortAdInfo())
    is AdSourceEvent.BiddingSuccess -> AdvertisingPortSourceEvent.BiddingSuccess(adInfo.toPortAdInfo())
    is AdSourceEvent.BiddingFailed -> AdvertisingPortSourceEvent.BiddingFailed(adInfo.toPortAdInfo(), error.toPortError())
    is AdSourceEvent.LoadStart -> AdvertisingPortSourceEvent.LoadStart(adInfo.toPortAdInfo())
    is AdSourceEvent.LoadSuccess -> AdvertisingPortSourceEvent.LoadSuccess(adInfo.toPortAdInfo())
    is AdSourceEvent.LoadFailed -> AdvertisingPortSourceEvent.LoadFailed(adInfo.toPortAdInfo(), error.toPortError())
}

/**
 * This is the reverse of toAdvertisingValueOrNull. Numbers stay Double, so an option given as
 * Number(3.0) reaches the SDK as 3.0, never as an Int.
 */
private fun Map<String, AdvertisingValue>.toBackendOptions(): Map<String, Any?> = mapValues { (_, value) ->
    when (value) {
        is AdvertisingValue.Text -> value.value
        is AdvertisingValue.Number -> value.value
        is AdvertisingValue.Bool -> value.value
    }
}

/**
 * All three request builders share toBackendOptions.
 */
internal fun AdvertisingRewardRequest.toBackendRequest(): RewardAdRequest =
    RewardAdRequest(placementId = placementId, userId = userId, options = options.toBackendOptions())

internal fun AdvertisingInterstitialRequest.toBackendRequest(): InterstitialAdRequest =
    InterstitialAdRequest(placementId = placementId, userId = userId, options = options.toBackendOptions())

/**
 * Only splash adds extra fields, and it renames appDescription to appDesc and disableAutoHide to
 * disableAutoHideAd.
 */
internal fun AdvertisingSplashRequest.toBackendRequest(): SplashAdRequest =
    SplashAdRequest(
        placementId = placementId,
        userId = userId,
        options = options.toBackendOptions(),
        appTitle = appTitle,
        appDesc = appDescription,
        disableAutoHideAd = disableAutoHide,
    )

/** The SDK platform settings for [AdvertisingPrivacyConfig]; what it does not say keeps the builder's default. */
internal fun AdvertisingPrivacyConfig.toPrivacySetting(): PlatformConfigBuilder.() -> Unit = {
    val privacy = this@toPrivacySetting
    privacy.userAge?.let { userAge = it }
    privacy.isAdult?.let { isAdult = it }
    isPersonalizedAdvertisingOn = privacy.personalizedAdvertisingEnabled
    isAgeRestrictedUser = when (privacy.ageRestriction) {
        // In this block userAge and isAdult are set only when non-null, while personalized
        // advertising, age restriction and GDPR consent are always overwritten. Of the
        // PrivacyConfig fields, only the location, space size, sensor and SIM operator flags come
        // from the privacy config. Every other field is copied from the builder's current value.
        AdvertisingAgeRestriction.Unknown -> UserAgeStatus.Unknown
        // Child and Teen both map to Restricted; the SDK status does not tell them apart.
        AdvertisingAgeRestriction.Child, AdvertisingAgeRestriction.Teen -> UserAgeStatus.Restricted
        AdvertisingAgeRestriction.Adult -> UserAgeStatus.NotRestricted
    }
    userGDPRConsentStatus = when (privacy.gdprConsent) {
        AdvertisingConsentStatus.Unknown -> ConsentStatus.Unknown
        // Granted maps to the SDK's Accept.
        AdvertisingConsentStatus.Granted -> ConsentStatus.Accept
        AdvertisingConsentStatus.Denied -> ConsentStatus.Denied
    }
    val current = privacyConfig
    privacyConfig = PrivacyConfig(
        canUseLocation = privacy.canUseLocation,
        location = current.location,
        canUseAndroidId = current.canUseAndroidId,
        androidId = current.androidId,
        canUseOaid = current.canUseOaid,
        customOaid = current.customOaid,
        canUseAppList = current.canUseAppList,
        customInstalledPackages = current.customInstalledPackages,
        canUseWriteExternal = current.canUseWriteExternal,
        canUsePermissionRecordAudio = current.canUsePermissionRecordAudio,
        canUseSpaceSize = privacy.canUseSpaceSize,
        canUseSensor = privacy.canUseSensor,
        canUseSimOperator = privacy.canUseSimOperator,
        customSimOperatorCode = current.customSimOperatorCode,
        customSimOperatorName = current.customSimOperatorName,
    )
}
