/*
 * Sets up automatic retries for the episode screen's Active state that fire when the connection
 * comes back. One collector records any offline value. Two collectors, each tied to a state
 * condition, wait for an online value, pause, and then dispatch RetryDetailLoad or
 * RetryPlayCatalog. The two retries share flags: a detail retry arms the catalog retry, and a
 * successful catalog load disarms it.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlayCatalogState
import com.yy.myuko.shared.presentation.screen.episode.isDetailFullPageNetworkFailed
import com.yy.myuko.shared.presentation.screen.episode.isDetailLowerHalfLoadFailed
import com.yy.myuko.shared.presentation.screen.episode.isPlayCatalogLoadFailed
import com.yy.myuko.shared.presentation.screen.episode.isRemoteUpgradeReloadAllowed
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest

internal fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installDetailNetworkRecoveryRetry(
    isOnline: Flow<Boolean>,
    firstDelayMs: Long = 800L,
    secondDelayMs: Long = 3000L,
    onAutoRetry: () -> Unit = {},
    dispatchAction: (EpisodeAction) -> Unit
) {
    // Set to true on an offline value and cleared once a retry fires, so the next return online
    // after an offline period qualifies for a retry.
    val offlineSeen = MutableStateFlow(false)
    // Set by a detail retry so that a later online value can retry the play catalog without a new
    // offline period. Cleared by a catalog retry or by catalog success.
    val retryArmed = MutableStateFlow(false)
    val attemptCount = MutableStateFlow(0)

    condition({ it.playCatalog is PlayCatalogState.Success }) {
        // Reset retry bookkeeping once the play catalog has loaded.
        onEnterEffect {
            retryArmed.value = false
            attemptCount.value = 0
        }
    }

    collectWhileInStateEffect(isOnline) { online ->
        if (!online) {
            offlineSeen.value = true
        }
    }

    // Leaving this condition stops its collector, so detail retries run only while the screen is
    // active and one of these failure or reload cases applies.
    condition({
        it.isScreenActive && (
            it.isDetailLowerHalfLoadFailed ||
                isDetailFullPageNetworkFailed(it) ||
                it.isRemoteUpgradeReloadAllowed
            )
    }) {
        // distinctUntilChanged stops repeated true values from restarting the wait.
        // transformLatest cancels the pending delay when a new value arrives, so going offline
        // within firstDelayMs (800 ms by default) drops the retry.
        collectWhileInStateEffect(
            isOnline
                .distinctUntilChanged()
                .transformLatest<Boolean, Unit> { online ->
                    // Retry only after the connection comes back from an offline period.
                    if (online && offlineSeen.value) {
                        delay(firstDelayMs)
                        emit(Unit)
                    }
                }
        ) {
            retryArmed.value = true
            offlineSeen.value = false
            onAutoRetry()
            dispatchAction(EpisodeAction.RetryDetailLoad)
        }
    }

    condition({
        it.isScreenActive && isPlayCatalogLoadFailed(it)
    }) {
        onEnterEffect {
            attemptCount.value = 0
        }
        collectWhileInStateEffect(
            isOnline
                .distinctUntilChanged()
                .transformLatest<Boolean, Unit> { online ->
                    if (online && (offlineSeen.value || retryArmed.value)) {
                        delay(secondDelayMs)
                        attemptCount.value += 1
                        emit(Unit)
                    }
                }
        ) {
            retryArmed.value = false
            offlineSeen.value = false
            onAutoRetry()
            dispatchAction(EpisodeAction.RetryPlayCatalog)
        }
    }
}
