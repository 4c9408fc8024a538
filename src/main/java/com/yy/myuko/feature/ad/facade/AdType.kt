package com.yy.myuko.feature.ad.facade

/** The ad forms a client can serve. */
enum class AdType { Reward, Interstitial, Splash, Banner, Native }

/** What a client can do for one ad type. */
enum class AdFeature { Load, Show, Preload, SourceEvents }

/** Per-type limits; only native ads carry one. */
data class AdTypeLimits(val native: NativeAdLimits? = null)

enum class AdAgeRestriction { Unknown, Child, Teen, Adult }

enum class AdConsentStatus { Unknown, Granted, Denied }

/** A typed option value passed through to the ad backend. */
sealed interface AdValue {
    data class Text(val value: String) : AdValue
    data class Number(val value: Double) : AdValue
    data class Bool(val value: Boolean) : AdValue
}

/** A facade failure carried as an exception (Result-based calls). */
class AdException(val error: AdError) : Exception(error.description)

sealed interface AdClientState {
    data object Uninitialized : AdClientState
    data object Initializing : AdClientState
    data object Ready : AdClientState
    data class Failed(val error: AdError) : AdClientState
    data object ShuttingDown : AdClientState
    data object Shutdown : AdClientState
}

sealed interface AdSessionState {
    data object Created : AdSessionState
    data object Loading : AdSessionState
    data object Ready : AdSessionState
    data object Showing : AdSessionState
    data object Closed : AdSessionState
    data class Failed(val error: AdError) : AdSessionState
    data object Destroyed : AdSessionState
}

enum class AdSessionCommand { Load, Show, Destroy }

/** Capabilities per ad type; a type not in the map supports nothing. */
data class AdCapabilityMatrix(val perType: Map<AdType, AdTypeCapabilities>) {
    fun supports(type: AdType, feature: AdFeature): Boolean =
        perType[type]?.features?.contains(feature) == true

    fun require(type: AdType, feature: AdFeature): AdResult<Unit> =
        if (supports(type, feature)) AdResult.Success(Unit) else AdResult.Failure(AdError.Unsupported(type))

    companion object {
        val Empty = AdCapabilityMatrix(emptyMap())
    }
}
