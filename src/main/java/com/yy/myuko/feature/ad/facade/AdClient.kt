/*
 * Declares the contract an ad backend fulfils for the app. A client is initialized with a config,
 * publishes its lifecycle state and capability matrix, checks and clears preloaded ads per type
 * and placement, and creates reward sessions. Each session carries its own state flow and event
 * stream. Initialization reports through Result, and every other fallible call reports through
 * AdResult.
 */
package com.yy.myuko.feature.ad.facade

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The app's one entry to an ad backend. */
interface AdClient {
    val state: StateFlow<AdClientState>
    val capabilities: AdCapabilityMatrix

    /**
     * Returns Result rather than AdResult, so a facade failure here can travel as an AdException
     * carrying its AdError.
     */
    suspend fun initialize(config: AdClientConfig): Result<Unit>

    fun isPreloaded(type: AdType, placementId: String): Boolean

    suspend fun clearPreloaded(type: AdType, placementId: String): AdResult<Unit>

    fun preload(request: RewardAdRequest): AdResult<Unit>

    fun createReward(request: RewardAdRequest): AdResult<FullscreenAdSession>

    suspend fun shutdown()
}

/** One ad's life: load, show, destroy; its state and SDK events. */
interface AdSession {
    val state: StateFlow<AdSessionState>
    val events: Flow<AdEvent>

    fun load(): AdResult<Unit>

    suspend fun show(): AdResult<Unit>

    suspend fun destroy(): AdResult<Unit>
}

/**
 * Adds no members to AdSession. createReward hands out this type.
 */
interface FullscreenAdSession : AdSession

/** SDK events of one session. */
sealed interface AdEvent {
    data class Loaded(val placementId: String) : AdEvent
    data class LoadFailed(val error: AdError, val placementId: String) : AdEvent
    data class Shown(val adInfo: AdInfo) : AdEvent
    data class ShowFailed(val error: AdError, val placementId: String) : AdEvent
    data class Clicked(val adInfo: AdInfo) : AdEvent
    /**
     * Closed is the only event whose ad info may be null, so handlers must accept null.
     */
    data class Closed(val adInfo: AdInfo?) : AdEvent
    data class RewardEarned(val adInfo: AdInfo, val reward: AdRewardInfo) : AdEvent
    data class PlayStarted(val adInfo: AdInfo) : AdEvent
    data class PlayEnded(val adInfo: AdInfo) : AdEvent
    data class AutoLoadSucceeded(val placementId: String) : AdEvent
    data class AutoLoadFailed(val error: AdError, val placementId: String) : AdEvent
    data class AutoRefreshSucceeded(val adInfo: AdInfo) : AdEvent
    data class AutoRefreshFailed(val error: AdError, val placementId: String) : AdEvent
}
