package com.yy.myuko.feature.ad.adapter.advertising

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdSessionState

private val toBidDebugLogger: Logger = logger("Advertising.ToBid")

/**
 * Shown and PlayStarted confirm the show, while failures and Closed settle it. Every other event
 * returns null. There is no else branch, so a new event type must be classified here.
 */
private fun showAcknowledgementPhase(event: AdvertisingPortEvent): ShowAcknowledgementPhase? {
    return when (event) {
        is AdvertisingPortEvent.Shown -> ShowAcknowledgementPhase.Confirmed
        is AdvertisingPortEvent.PlayStarted -> ShowAcknowledgementPhase.Confirmed
        is AdvertisingPortEvent.ShowFailed -> ShowAcknowledgementPhase.Settled
        is AdvertisingPortEvent.LoadFailed -> ShowAcknowledgementPhase.Settled
        is AdvertisingPortEvent.Closed -> ShowAcknowledgementPhase.Settled
        is AdvertisingPortEvent.Loaded,
        is AdvertisingPortEvent.Clicked,
        is AdvertisingPortEvent.RewardEarned,
        is AdvertisingPortEvent.PlayEnded,
        is AdvertisingPortEvent.AutoLoadSucceeded,
        is AdvertisingPortEvent.AutoLoadFailed,
        is AdvertisingPortEvent.AutoRefreshSucceeded,
        is AdvertisingPortEvent.AutoRefreshFailed,
        -> null
    }
}

/** LoadAndShow 阶段中的会话对外仍呈现为加载中。 */
private fun AdSessionState.toAdvertisingState(
    phase: ShowAcknowledgementPhase,
): AdSessionState {
    return when {
        // Ready under any LoadAndShow phase, including Settled, is still reported as Loading.
        this == AdSessionState.Ready && (
            phase == ShowAcknowledgementPhase.LoadAndShowLoading ||
                phase == ShowAcknowledgementPhase.LoadAndShowConfirmed ||
                phase == ShowAcknowledgementPhase.LoadAndShowClosedBridge ||
                phase == ShowAcknowledgementPhase.LoadAndShowSettled
            ) -> AdSessionState.Loading

        // Only the closed bridge also reports Showing as Loading. In the other LoadAndShow phases,
        // Showing passes through unchanged.
        this == AdSessionState.Showing && phase == ShowAcknowledgementPhase.LoadAndShowClosedBridge -> AdSessionState.Loading
        else -> this
    }
}

/**
 * Only Confirmed and Settled are valid inputs. Any other phase throws IllegalStateException
 * through error().
 */
private fun ShowAcknowledgementPhase.toLoadAndShowPhase(): ShowAcknowledgementPhase {
    return when (this) {
        ShowAcknowledgementPhase.Confirmed -> ShowAcknowledgementPhase.LoadAndShowConfirmed
        ShowAcknowledgementPhase.Settled -> ShowAcknowledgementPhase.LoadAndShowSettled
        else -> error("仅展示确认或终态可映射为 LoadAndShow 阶段")
    }
}

/**
 * Port exceptions keep their structured port error. Any other throwable becomes Backend with its
 * message, or an empty string when the message is null.
 */
internal fun Throwable.toBackendError(): AdError {
    return when (this) {
        is AdvertisingPortException -> portError.toBackendError()
        else -> AdError.Backend(message = message.orEmpty())
    }
}

/**
 * One-line log summary per event, with no else branch so new event types must add a case. Closed
 * may carry no adInfo, which prints as placementId=null.
 */
private fun AdvertisingPortEvent.toDebugSummary(): String {
    return when (this) {
        is AdvertisingPortEvent.Loaded -> "event=Loaded, placementId=$placementId"
        is AdvertisingPortEvent.LoadFailed -> "event=LoadFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
        is AdvertisingPortEvent.Shown -> "event=Shown, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.ShowFailed -> "event=ShowFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
        is AdvertisingPortEvent.Clicked -> "event=Clicked, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.Closed -> "event=Closed, placementId=${adInfo?.placementId}"
        is AdvertisingPortEvent.RewardEarned -> "event=RewardEarned, placementId=${adInfo.placementId}, rewarded=${reward.isRewarded}"
        is AdvertisingPortEvent.PlayStarted -> "event=PlayStarted, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.PlayEnded -> "event=PlayEnded, placementId=${adInfo.placementId}, network=${adInfo.networkName}"
        is AdvertisingPortEvent.AutoLoadSucceeded -> "event=AutoLoadSucceeded, placementId=$placementId"
        is AdvertisingPortEvent.AutoLoadFailed -> "event=AutoLoadFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
        is AdvertisingPortEvent.AutoRefreshSucceeded -> "event=AutoRefreshSucceeded, placementId=${adInfo.placementId}"
        is AdvertisingPortEvent.AutoRefreshFailed -> "event=AutoRefreshFailed, placementId=$placementId, code=${error.code}, message=${error.message}"
    }
}

/**
 * Each source event appends the shared ad-info fields built below.
 */
private fun AdvertisingPortSourceEvent.toDebugSummary(): String {
    return when (this) {
        is AdvertisingPortSourceEvent.BiddingStart -> "event=BiddingStart, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.BiddingSuccess -> "event=BiddingSuccess, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.BiddingFailed -> "event=BiddingFailed, ${adInfo.toDebugSummary()}, code=${error.code}, message=${error.message}"
        is AdvertisingPortSourceEvent.LoadStart -> "event=LoadStart, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.LoadSuccess -> "event=LoadSuccess, ${adInfo.toDebugSummary()}"
        is AdvertisingPortSourceEvent.LoadFailed -> "event=LoadFailed, ${adInfo.toDebugSummary()}, code=${error.code}, message=${error.message}"
    }
}

private fun AdvertisingPortAdInfo.toDebugSummary(): String {
    return "placementId=$placementId, networkId=$networkId, networkName=$networkName, sourceIndex=$sourceIndex, loadId=$loadId"
}
