package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.MutableState
import com.yy.myuko.feature.ad.facade.AdEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects SDK reward/impression events for one ad presentation. Every event is recorded into the
 * trace and the reward watch, mirrored to the tracker, reflected in the session's state flags and
 * then forwarded to [onSdkEvent]. Nothing is handled once a terminal event has been observed.
 */
internal class RewardSessionEventCollector(
    private val recordTraceEvent: (AdEvent) -> Unit,
    private val rewardWatch: RewardWatchHandle?,
    private val onTerminal: () -> Unit,
    private val tracker: AdEventTracker,
    private val onAdContainerShown: () -> Unit,
    private val onLoaded: () -> Unit,
    private val onAdShown: () -> Unit,
    private val onSdkEvent: (AdEvent) -> Unit,
    private val terminalEventObserved: MutableState<Boolean>,
    private val adContainerShownNotified: MutableState<Boolean>,
    private val correlationId: String,
    private val adShownNotified: MutableState<Boolean>,
    private val playEndedObserved: MutableState<Boolean>,
    private val rewardEarnedObserved: MutableState<Boolean>,
    private val clickedObserved: MutableState<Boolean>,
    private val placementId: String,
) : FlowCollector<AdEvent> {
    override suspend fun emit(event: AdEvent) {
        // After a terminal event, later events are dropped entirely: no trace, watch record,
        // tracking, state change or forwarding.
        if (terminalEventObserved.value) return
        recordTraceEvent(event)
        rewardWatch?.recordRewardWatchSource(event)

        when (event) {
            // Terminal events end the session; later events are ignored.
            is AdEvent.Closed, is AdEvent.LoadFailed, is AdEvent.ShowFailed -> {
                // The flag is set before onTerminal so that any later emit, even one made from
                // onTerminal, returns early. The terminal event itself still reaches the tracker
                // and onSdkEvent below.
                terminalEventObserved.value = true
                onTerminal()
            }

            else -> Unit
        }

        // Mirror every SDK event to the tracker.
        tracker.trackSdkEvent(event)

        // Notify only once that the ad container is shown.
        if (event.isAdContainerShown() && !adContainerShownNotified.value) {
            // The flag is set before the callback, so onAdContainerShown runs at most once per
            // collector.
            adContainerShownNotified.value = true
            onAdContainerShown()
        }
        when (event) {
            is AdEvent.Loaded -> {
                onLoaded()
                adFacadeBridgeLogger.d { "ad loaded, correlationId=$correlationId, placementId=${event.placementId}" }
            }

            is AdEvent.PlayStarted -> if (event.isAdPlaybackStarted() && !adShownNotified.value) {
                adShownNotified.value = true
                adFacadeBridgeLogger.d { "ad playback started, correlationId=$correlationId, event=${event.debugName()}" }
                onAdShown()
            }

            is AdEvent.PlayEnded -> {
                playEndedObserved.value = true
                rewardWatch?.videoEnded = true
            }

            is AdEvent.RewardEarned -> if (event.reward.isRewarded) {
                rewardEarnedObserved.value = true
                rewardWatch?.rewardEarned = true
            }

            is AdEvent.Clicked -> clickedObserved.value = true

            else -> Unit
        }
        adFacadeBridgeLogger.d { "facade reward event, correlationId=$correlationId, placementId=$placementId, event=${event.debugName()}" }
        // Forwarding comes last, so onSdkEvent sees the flags already updated for this event.
        onSdkEvent(event)
    }
}
