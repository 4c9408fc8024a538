/*
 * A fake rewarded ad that reports a load at once and runs each show through MockAdPresenter. It
 * turns the listener callbacks into RewardAdEvent emissions on one shared stream. showAd loads
 * first if needed, takes a generation from MockShowGuard, presents, then attaches the returned
 * handle. Every callback checks that generation, so callbacks that arrive after destroy only log.
 * A close clears both ready and showing, a failed show clears only showing, and destroy clears
 * both.
 */
package com.yy.myuko.feature.advertising.types.mock

import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.types.reward.RewardAdEvent
import com.yy.myuko.feature.advertising.types.reward.RewardAdState
import com.yy.myuko.feature.advertising.types.reward.RewardInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * 假激励广告 —— 在 onRewardEarned 回调时发 PlayEnd 与 Rewarded 事件。
 */
internal class MockRewardAdState(
    private val placementId: String,
    private val presenter: MockAdPresenter,
    private val userId: String?,
) : RewardAdState {

    /**
     * Set by loadAd and cleared on a live close or on destroy; isReady reports it, so after each
     * shown ad the next showAd runs loadAd again and emits a fresh LoadSuccess.
     */
    @Volatile
    private var ready = false

    /**
     * Blocks a second showAd while one is on screen; only a live close, a live show failure or
     * destroy resets it, so a presenter that never calls back leaves later showAd calls doing
     * nothing until destroy.
     */
    @Volatile
    private var showing = false

    private val events = mockEvents()

    private val guard = MockShowGuard()

    /**
     * No ad-source status events are produced; the flow completes without values.
     */
    override fun adSourceStatusEvent(): Flow<AdSourceEvent> = emptyFlow()

    override fun loadAd() {
        // Repeated loads while already ready emit nothing, so LoadSuccess comes once per ready
        // cycle.
        if (ready) {
            return
        }
        ready = true
        adFillMockLog(placementId, AdFillMockType.Reward, "load")
        events.tryEmit(RewardAdEvent.LoadSuccess(placementId = placementId))
    }

    override fun showAd(options: Map<String, String>?) {
        if (showing) {
            return
        }
        if (!ready) {
            // Loading inline means a showAd without a prior load still emits LoadSuccess before
            // PlayStart.
            loadAd()
        }
        showing = true
        val adInfo = mockAdInfo(placementId)
        // Taken before present so callbacks fired from inside present can already be matched to
        // this show.
        val gen = guard.begin()
        val handle = presenter.present(
            MockAdSpec(
                type = AdFillMockType.Reward,
                placementId = placementId,
                countdownSeconds = 0,
                rewardSeconds = 5,
            ),
            object : MockAdListener {
                override fun onShown() {
                    if (!guard.live(gen)) return
                    adFillMockLog(placementId, AdFillMockType.Reward, "show")
                    events.tryEmit(RewardAdEvent.PlayStart(adInfo))
                }

                // Reward is reported only here, with PlayEnd emitted before Rewarded; transId is
                // fixed per placement, e.g. placement "p1" gives "mock_trans_p1".
                override fun onRewardEarned() {
                    if (!guard.live(gen)) return
                    adFillMockLog(
                        placementId,
                        AdFillMockType.Reward,
                        "reward",
                        "mock_client_only=1",
                    )
                    events.tryEmit(RewardAdEvent.PlayEnd(adInfo))
                    events.tryEmit(
                        RewardAdEvent.Rewarded(
                            adInfo = adInfo,
                            reward = RewardInfo(
                                isRewarded = true,
                                userId = userId,
                                transId = "mock_trans_$placementId",
                                thirdTransId = null,
                            ),
                        ),
                    )
                }

                override fun onClosed() {
                    if (!guard.live(gen)) {
                        adFillMockLog(placementId, AdFillMockType.Reward, "close", "stale=destroyed")
                        return
                    }
                    // The handle is released before the flags change, so a destroy that follows
                    // does not dismiss an ad that has already closed.
                    guard.finish(gen)
                    adFillMockLog(placementId, AdFillMockType.Reward, "close")
                    showing = false
                    // Clearing ready makes the next showAd reload and emit LoadSuccess again.
                    ready = false
                    events.tryEmit(RewardAdEvent.Closed(adInfo))
                }

                override fun onShowFailed(reason: String) {
                    if (!guard.live(gen)) {
                        adFillMockLog(
                            placementId,
                            AdFillMockType.Reward,
                            "skip",
                            "reason=$reason stale=destroyed",
                        )
                        return
                    }
                    guard.finish(gen)
                    adFillMockLog(placementId, AdFillMockType.Reward, "skip", "reason=$reason")
                    // Unlike a close, ready stays true, so a retry skips loadAd and emits no
                    // second LoadSuccess.
                    showing = false
                    // A failed show is reported as no-fill with the reason carried in the message,
                    // e.g. reason "x" gives "mock:x".
                    events.tryEmit(
                        RewardAdEvent.PlayError(
                            error = AdError.ErrorAdNoFill,
                            placementId = placementId,
                            loadFailMessages = "mock:$reason",
                        ),
                    )
                }
            },
        )
        // The guard ignores this handle if the show already closed or failed during present, or if
        // destroy ran meanwhile.
        guard.attach(gen, handle)
    }

    /**
     * Every subscriber gets a read-only view of the same event stream.
     */
    override fun rewardedAdEvent(): Flow<RewardAdEvent> = events.asSharedFlow()

    override val isReady: Boolean get() = ready

    override fun destroy() {
        // True only when a handle was attached, so the destroy log line appears only when there
        // was a window to dismiss.
        if (guard.destroy()) {
            adFillMockLog(placementId, AdFillMockType.Reward, "destroy")
        }
        // The flags are reset even with no active ad, and the next begin gets a fresh generation,
        // so the state can be loaded and shown again after destroy.
        showing = false
        ready = false
    }
}
