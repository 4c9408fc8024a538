/*
 * Turns WindMill reward-video SDK callbacks into RewardAdEvent values passed to an emit function.
 * createRewardAdListener handles one load-and-play cycle, and createRewardAutoLoadListener handles
 * the SDK's auto-load results. Caller hooks such as onLoadSuccess, onLoadError, onClosed and
 * onTerminal run before the matching event is emitted, so caller state is already updated when
 * consumers see the event. Failure events carry the loadFailMessages text as read at the moment of
 * failure, with null turned into an empty string.
 */
package com.yy.myuko.feature.advertising.types.reward

import com.windmill.sdk.WindMillError
import com.windmill.sdk.base.WMAutoAdLoadListener
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.reward.WMRewardAdListener
import com.windmill.sdk.reward.WMRewardInfo
import com.yy.myuko.feature.advertising.toAdError
import com.yy.myuko.feature.advertising.toAdInfo
import com.yy.myuko.feature.advertising.toBidDebugLogger
import com.yy.myuko.feature.advertising.toDebugMessage
import com.yy.myuko.feature.advertising.toLoadFailDebugMessage

/**
 * Every hook defaults to a no-op, so a caller that passes only loadFailMessages and emit gets
 * plain event forwarding. loadAndShowRequested is read only for the success log line.
 */
internal fun createRewardAdListener(
    loadFailMessages: () -> String?,
    emit: (RewardAdEvent) -> Unit,
    loadAndShowRequested: () -> Boolean = { false },
    debugLog: (() -> String) -> Unit = { message -> toBidDebugLogger.d { message() } },
    onLoadSuccess: () -> Unit = {},
    onLoadError: () -> Unit = {},
    onPlayError: () -> Unit = {},
    onClosed: () -> Unit = {},
    /** 返 true 表示已改走普通 load（不再强制 ad_force_source），本次失败不上抛。 */
    retryAfterLoadError: (String, () -> Unit) -> Boolean = { _, _ -> false },
): WMRewardAdListener = object : WMRewardAdListener {
    override fun onVideoAdLoadSuccess(placementId: String) {
        debugLog { "reward load success, placementId=$placementId, isLoadAdAndShow=${loadAndShowRequested()}" }
        onLoadSuccess()
        emit(RewardAdEvent.LoadSuccess(placementId = placementId))
    }

    override fun onVideoAdLoadError(error: WindMillError, placementId: String) {
        // The failure report is built as a lambda so it can either run right away or be handed to
        // retryAfterLoadError, which then decides whether and when it runs.
        val emitUserVisibleFailure = {
            val loadFailMessage = loadFailMessages().orEmpty()
            debugLog {
                "reward load failed, placementId=$placementId, error=${error.toDebugMessage()}, " +
                    "loadFailMessages=${loadFailMessage.toLoadFailDebugMessage()}"
            }
            onLoadError()
            emit(
                RewardAdEvent.LoadError(
                    error = error.toAdError(),
                    placementId = placementId,
                    loadFailMessages = loadFailMessage,
                ),
            )
        }
        // When this returns true, LoadError is not emitted and onLoadError is not called for this
        // callback; only the debug line is written. With the default hook, which returns false,
        // the failure is reported at once.
        if (retryAfterLoadError(placementId, emitUserVisibleFailure)) {
            debugLog {
                "reward load failed under ad_force_source, reload without forcing, " +
                    "placementId=$placementId, error=${error.toDebugMessage()}"
            }
            return
        }
        emitUserVisibleFailure()
    }

    override fun onVideoAdPlayStart(adInfo: AdInfo) {
        debugLog { "reward play start, ${adInfo.toDebugMessage()}" }
        emit(RewardAdEvent.PlayStart(adInfo.toAdInfo()))
    }

    // Play errors have no retry path: onPlayError runs first, then PlayError is emitted with the
    // same message snapshot that load failures use.
    override fun onVideoAdPlayError(error: WindMillError, placementId: String) {
        val loadFailMessage = loadFailMessages().orEmpty()
        debugLog {
            "reward play failed, placementId=$placementId, " +
                "error=${error.toDebugMessage()}, loadFailMessages=${loadFailMessage.toLoadFailDebugMessage()}"
        }
        onPlayError()
        emit(RewardAdEvent.PlayError(error.toAdError(), placementId, loadFailMessage))
    }

    override fun onVideoAdPlayEnd(adInfo: AdInfo) {
        emit(RewardAdEvent.PlayEnd(adInfo.toAdInfo()))
    }

    override fun onVideoAdClicked(adInfo: AdInfo) {
        emit(RewardAdEvent.Clicked(adInfo.toAdInfo()))
    }

    override fun onVideoAdClosed(adInfo: AdInfo) {
        debugLog { "reward closed, ${adInfo.toDebugMessage()}" }
        onClosed()
        emit(RewardAdEvent.Closed(adInfo.toAdInfo()))
    }

    // Rewarded is emitted whatever rewardInfo.isReward holds, so consumers must check
    // RewardInfo.isRewarded themselves.
    override fun onVideoRewarded(adInfo: AdInfo, rewardInfo: WMRewardInfo) {
        debugLog { "reward rewarded, isReward=${rewardInfo.isReward} transId=${rewardInfo.trans_id}, ${adInfo.toDebugMessage()}" }
        emit(
            RewardAdEvent.Rewarded(
                adInfo = adInfo.toAdInfo(),
                reward = rewardInfo.toCommonRewardInfo(),
            ),
        )
    }
}

/**
 * onTerminal receives false on success and true on failure, so the caller learns that the
 * auto-load attempt has ended either way.
 */
internal fun createRewardAutoLoadListener(
    loadFailMessages: () -> String?,
    emit: (RewardAdEvent) -> Unit,
    debugLog: (() -> String) -> Unit = { message -> toBidDebugLogger.d { message() } },
    onTerminal: (Boolean) -> Unit = {},
): WMAutoAdLoadListener = object : WMAutoAdLoadListener {
    override fun onAutoAdLoadSuccess(placementId: String) {
        debugLog { "reward auto load success, placementId=$placementId" }
        onTerminal(false)
        emit(RewardAdEvent.AutoLoadSuccess(placementId = placementId))
    }

    override fun onAutoAdLoadFail(error: WindMillError, placementId: String) {
        // The terminal hook runs first, so the caller's state changes before loadFailMessages is
        // read and AutoLoadFail is emitted.
        onTerminal(true)
        val loadFailMessage = loadFailMessages().orEmpty()
        debugLog {
            "reward auto load failed, placementId=$placementId, " +
                "error=${error.toDebugMessage()}, loadFailMessages=${loadFailMessage.toLoadFailDebugMessage()}"
        }
        emit(
            RewardAdEvent.AutoLoadFail(
                error = error.toAdError(),
                placementId = placementId,
                loadFailMessages = loadFailMessage,
            ),
        )
    }
}

/**
 * Copies the SDK's snake_case fields one to one into the module's own RewardInfo, where the three
 * id strings are nullable.
 */
private fun WMRewardInfo.toCommonRewardInfo(): RewardInfo = RewardInfo(
    isRewarded = isReward,
    userId = user_id,
    transId = trans_id,
    thirdTransId = third_trans_id,
)
