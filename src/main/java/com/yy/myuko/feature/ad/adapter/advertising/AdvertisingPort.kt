/*
 * Defines the boundary between the ad adapter and the Advertising backend: the port and session
 * interfaces, per-session and per-source event types, the show acknowledgement phases and the
 * supported-feature matrix. The remaining functions translate facade types into port types and
 * back, field by field, and turn port errors into AdError variants chosen by call phase: backend,
 * load or show. clearAdvertisingPreloadsBestEffort merges several clear results into one.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import com.yy.myuko.feature.ad.facade.AdAgeRestriction
import com.yy.myuko.feature.ad.facade.AdCapabilityMatrix
import com.yy.myuko.feature.ad.facade.AdClientConfig
import com.yy.myuko.feature.ad.facade.AdConsentStatus
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdFeature
import com.yy.myuko.feature.ad.facade.AdInfo
import com.yy.myuko.feature.ad.facade.AdPrivacyConfig
import com.yy.myuko.feature.ad.facade.AdRewardInfo
import com.yy.myuko.feature.ad.facade.AdType
import com.yy.myuko.feature.ad.facade.AdTypeCapabilities
import com.yy.myuko.feature.ad.facade.AdValue
import com.yy.myuko.feature.ad.facade.RewardAdRequest
import kotlinx.coroutines.flow.Flow

/** The Advertising (ToBid) backend as the adapter sees it; every call answers a [Result]. */
interface AdvertisingPort {
    val isPlatformSupported: Boolean

    /**
     * The only suspend member of the port. Every other call is a plain function returning its
     * Result.
     */
    suspend fun initialize(config: AdvertisingPortConfig): Result<Unit>

    /**
     * allowPreloadedAd says whether this session may use an ad already preloaded for its
     * placement.
     */
    fun createReward(request: AdvertisingRewardRequest, allowPreloadedAd: Boolean): Result<AdvertisingRewardSession>

    /**
     * Takes the common request type, so every request kind goes through this one call.
     */
    fun preload(request: AdvertisingPortRequest): Result<Unit>

    /**
     * Preload state is addressed by AdvertisingLeaseKey, the same per-type, per-placement key the
     * lease registry uses.
     */
    fun isPreloaded(key: AdvertisingLeaseKey): Result<Boolean>

    fun clearPreloaded(key: AdvertisingLeaseKey): Result<Unit>

    fun clearAllPreloaded(): Result<Unit>
}

/** One backend ad: its events, load and destroy. */
interface AdvertisingPortSession {
    /**
     * Session lifecycle events and per-source waterfall events come on separate streams, so a
     * collector of one never sees the other.
     */
    val events: Flow<AdvertisingPortEvent>
    val sourceEvents: Flow<AdvertisingPortSourceEvent>

    fun load(): Result<Unit>

    fun destroy(): Result<Unit>
}

interface AdvertisingPortFullscreenSession : AdvertisingPortSession {
    /**
     * options defaults to null, so a show can pass no extra string options.
     */
    fun show(options: Map<String, String>? = null): Result<Unit>
}

/**
 * Adds no members. It only marks a fullscreen session as the kind createReward returns.
 */
interface AdvertisingRewardSession : AdvertisingPortFullscreenSession

/**
 * Port-side reward record. toAdRewardInfo copies it field for field.
 */
data class AdvertisingPortRewardInfo(
    val isRewarded: Boolean,
    val userId: String?,
    val transactionId: String?,
    val thirdPartyTransactionId: String?,
)

/** Backend events of one session. */
sealed interface AdvertisingPortEvent {
    /**
     * Load results and failures carry only the placement id. Show-time events carry full ad info,
     * and Closed alone allows that info to be null.
     */
    data class Loaded(val placementId: String) : AdvertisingPortEvent
    data class LoadFailed(val error: AdvertisingPortError, val placementId: String) : AdvertisingPortEvent
    data class Shown(val adInfo: AdvertisingPortAdInfo) : AdvertisingPortEvent
    data class ShowFailed(val error: AdvertisingPortError, val placementId: String) : AdvertisingPortEvent
    data class Clicked(val adInfo: AdvertisingPortAdInfo) : AdvertisingPortEvent
    data class Closed(val adInfo: AdvertisingPortAdInfo?) : AdvertisingPortEvent
    data class RewardEarned(val adInfo: AdvertisingPortAdInfo, val reward: AdvertisingPortRewardInfo) : AdvertisingPortEvent
    data class PlayStarted(val adInfo: AdvertisingPortAdInfo) : AdvertisingPortEvent
    data class PlayEnded(val adInfo: AdvertisingPortAdInfo) : AdvertisingPortEvent
    /**
     * Auto-load and auto-refresh outcomes are their own event types, kept apart from Loaded and
     * LoadFailed.
     */
    data class AutoLoadSucceeded(val placementId: String) : AdvertisingPortEvent
    data class AutoLoadFailed(val error: AdvertisingPortError, val placementId: String) : AdvertisingPortEvent
    data class AutoRefreshSucceeded(val adInfo: AdvertisingPortAdInfo) : AdvertisingPortEvent
    data class AutoRefreshFailed(val error: AdvertisingPortError, val placementId: String) : AdvertisingPortEvent
}

/** Waterfall events of the ad sources behind one session. */
sealed interface AdvertisingPortSourceEvent {
    /**
     * Every source event exposes adInfo, so handlers can read it without matching the subtype.
     * Only the failure variants add an error.
     */
    val adInfo: AdvertisingPortAdInfo

    data class BiddingStart(override val adInfo: AdvertisingPortAdInfo) : AdvertisingPortSourceEvent
    data class BiddingSuccess(override val adInfo: AdvertisingPortAdInfo) : AdvertisingPortSourceEvent
    data class BiddingFailed(override val adInfo: AdvertisingPortAdInfo, val error: AdvertisingPortError) : AdvertisingPortSourceEvent
    data class LoadStart(override val adInfo: AdvertisingPortAdInfo) : AdvertisingPortSourceEvent
    data class LoadSuccess(override val adInfo: AdvertisingPortAdInfo) : AdvertisingPortSourceEvent
    data class LoadFailed(override val adInfo: AdvertisingPortAdInfo, val error: AdvertisingPortError) : AdvertisingPortSourceEvent
}

/**
 * Where a fullscreen show stands: Idle before show, Pending while the show waits for the backend,
 * Confirmed once Shown or PlayStarted arrived, Settled once it failed or closed. The LoadAndShow
 * phases are the same steps of a show that loads first.
 */
enum class ShowAcknowledgementPhase {
    Idle,
    Pending,
    Confirmed,
    Settled,
    /**
     * The LoadAndShow phases follow the loading, confirmed and settled steps of a show that loads
     * first. ClosedBridge has no counterpart in the plain show path.
     */
    LoadAndShowLoading,
    LoadAndShowConfirmed,
    LoadAndShowClosedBridge,
    LoadAndShowSettled,
}

/** The Advertising adapter cannot be registered or built. */
class AdvertisingAdConfigurationException(message: String) : IllegalStateException(message)

/** Reward, interstitial and splash: load, show, preload and source events. */
internal val advertisingAndroidCapabilities: AdCapabilityMatrix = run {
    /**
     * All three types share one feature set. Types outside the list have no entry in the matrix.
     */
    val fullscreen = AdTypeCapabilities(setOf(AdFeature.Load, AdFeature.Show, AdFeature.Preload, AdFeature.SourceEvents))
    AdCapabilityMatrix(listOf(AdType.Reward, AdType.Interstitial, AdType.Splash).associateWith { fullscreen })
}

/**
 * Backend errors drop adnMessages. Only load and show errors keep them.
 */
internal fun AdvertisingPortError.toBackendError(): AdError = AdError.Backend(code = code, message = message)

internal fun AdvertisingPortError.toLoadError(): AdError = AdError.Load(code = code, message = message, adnMessages = adnMessages)

internal fun AdvertisingPortError.toShowError(): AdError = AdError.Show(code = code, message = message, adnMessages = adnMessages)

/**
 * An exhaustive when with no else, so a new AdValue subtype does not compile until it is mapped
 * here and in toAdValue.
 */
internal fun AdValue.toAdvertisingValue(): AdvertisingValue = when (this) {
    is AdValue.Text -> AdvertisingValue.Text(value)
    is AdValue.Number -> AdvertisingValue.Number(value)
    is AdValue.Bool -> AdvertisingValue.Bool(value)
}

internal fun AdvertisingValue.toAdValue(): AdValue = when (this) {
    is AdvertisingValue.Text -> AdValue.Text(value)
    is AdvertisingValue.Number -> AdValue.Number(value)
    is AdvertisingValue.Bool -> AdValue.Bool(value)
}

/**
 * Option values are converted one by one, and keys pass through unchanged.
 */
internal fun RewardAdRequest.toAdvertisingRequest(): AdvertisingRewardRequest =
    AdvertisingRewardRequest(placementId, userId, options.mapValues { it.value.toAdvertisingValue() })

internal fun AdClientConfig.toAdvertisingPortConfig(): AdvertisingPortConfig =
    AdvertisingPortConfig(
        appId = appId,
        debugEnabled = debugEnabled,
        privacy = privacy.toAdvertisingPrivacyConfig(),
        options = options.mapValues { it.value.toAdvertisingValue() },
    )

/**
 * Both enums map one to one by name. A new facade value without a case here stops compilation.
 */
private fun AdPrivacyConfig.toAdvertisingPrivacyConfig(): AdvertisingPrivacyConfig =
    AdvertisingPrivacyConfig(
        userAge = userAge,
        isAdult = isAdult,
        personalizedAdvertisingEnabled = personalizedAdvertisingEnabled,
        ageRestriction = when (ageRestriction) {
            AdAgeRestriction.Unknown -> AdvertisingAgeRestriction.Unknown
            AdAgeRestriction.Child -> AdvertisingAgeRestriction.Child
            AdAgeRestriction.Teen -> AdvertisingAgeRestriction.Teen
            AdAgeRestriction.Adult -> AdvertisingAgeRestriction.Adult
        },
        gdprConsent = when (gdprConsent) {
            AdConsentStatus.Unknown -> AdvertisingConsentStatus.Unknown
            AdConsentStatus.Granted -> AdvertisingConsentStatus.Granted
            AdConsentStatus.Denied -> AdvertisingConsentStatus.Denied
        },
        canUseLocation = canUseLocation,
        canUseSpaceSize = canUseSpaceSize,
        canUseSensor = canUseSensor,
        canUseSimOperator = canUseSimOperator,
    )

/**
 * Copies each field directly. Only extra needs per-value conversion back to AdValue.
 */
internal fun AdvertisingPortAdInfo.toAdInfo(): AdInfo =
    AdInfo(
        placementId = placementId,
        networkId = networkId,
        networkName = networkName,
        groupId = groupId,
        abFlag = abFlag,
        loadPriority = loadPriority,
        playPriority = playPriority,
        ecpm = ecpm,
        currency = currency,
        isHeaderBidding = isHeaderBidding,
        loadId = loadId,
        userId = userId,
        type = type,
        rewardTiming = rewardTiming,
        scene = scene,
        bidType = bidType,
        sourceIndex = sourceIndex,
        extra = extra.mapValues { it.value.toAdValue() },
    )

internal fun AdvertisingPortRewardInfo.toAdRewardInfo(): AdRewardInfo =
    AdRewardInfo(
        isRewarded = isRewarded,
        userId = userId,
        transactionId = transactionId,
        thirdPartyTransactionId = thirdPartyTransactionId,
    )

/**
 * Shows only whether a user id is set and the sorted option keys, never the id or option values.
 * Sorting gives the same text for the same keys in any map order.
 */
internal fun RewardAdRequest.toDebugSummary(): String =
    "placementId=$placementId, userIdSet=${userId != null}, optionKeys=${options.keys.sorted()}"

/**
 * Same summary as the reward request version, led by the ad type.
 */
internal fun AdvertisingPortRequest.toDebugSummary(): String =
    "type=$type, placementId=$placementId, userIdSet=${userId != null}, optionKeys=${options.keys.sorted()}"

/**
 * Runs every clear even when an earlier one fails; the first failure is the result.
 */
internal fun clearAdvertisingPreloadsBestEffort(vararg clears: () -> Result<Unit>): Result<Unit> {
    var firstFailure: Throwable? = null
    for (clear in clears) {
        // runCatching turns a thrown exception into a failed Result, and a returned failure passes
        // through. For example, clears giving success, failure A, then throwing B yield failure A,
        // and all three still run.
        val failure = runCatching { clear() }.getOrElse { Result.failure(it) }.exceptionOrNull()
        if (failure != null && firstFailure == null) firstFailure = failure
    }
    // With no clears passed, the result is success.
    return firstFailure?.let { Result.failure(it) } ?: Result.success(Unit)
}
