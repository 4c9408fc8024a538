/*
 * Holds the Honey client's whole resource state as one immutable value: the SDK handle, whether
 * sessions are accepted, creation counts, active sessions, preloads and pending cleanup deferreds.
 */
package com.yy.myuko.feature.ad.adapter.honey

import com.yy.myuko.feature.ad.facade.AdResult
import kotlinx.coroutines.CompletableDeferred

internal data class ClientResources(
    val sdk: HoneySdkPort? = null,
    val acceptingSessions: Boolean = true,
    val inFlightCreations: Int = 0,
    val activeSessions: Set<HoneyFullscreenAdSession> = emptySet(),
    val preloaded: Map<PreloadKey, PreloadEntry> = emptyMap(),
    val inFlightPreloadOperations: Map<PreloadKey, Int> = emptyMap(),
    val keyCleanupResults: Map<PreloadKey, CompletableDeferred<AdResult<Unit>>> = emptyMap(),
    val allCleanupResult: CompletableDeferred<AdResult<Unit>>? = null,
)
