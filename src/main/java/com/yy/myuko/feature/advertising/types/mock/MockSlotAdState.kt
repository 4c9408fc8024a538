/*
 * Fake splash, pause and similar ads that follow the reward mock's flow: an instant load, a
 * presenter-driven show tied to a MockShowGuard generation, and RewardAdEvent emissions on one
 * shared stream, but never Rewarded. The type picks the presenter spec and the log tag, and
 * portrait affects only Pause creatives. A close clears both ready and showing, a failed show
 * clears only showing, and destroy clears both.
 */
package com.yy.myuko.feature.advertising.types.mock

import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.types.reward.RewardAdEvent
import com.yy.myuko.feature.advertising.types.reward.RewardAdState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * 假插屏类广告（开屏 / 暂停等）—— 填充路径与 reward 相同，不发奖励事件。
 */
internal class MockSlotAdState(
    private val placementId: String,
    private val presenter: MockAdPresenter,
    private val type: AdFillMockType,
    private val portrait: Boolean,
) : RewardAdState {

    /**
     * Cleared on a live close or on destroy, so each show after a close runs loadAd and emits
     * LoadSuccess again.
     */
    @Volatile
    private var ready = false

    /**
     * Guards against overlapping shows; only a live close, a live failure or destroy resets it.
     */
    @Volatile
    private var showing = false

    private val events = mockEvents()

    private val guard = MockShowGuard()

    override fun adSourceStatusEvent(): Flow<AdSourceEvent> = emptyFlow()

    override fun loadAd() {
        if (ready) {
            return
        }
        ready = true
        adFillMockLog(placementId, type, "load")
        events.tryEmit(RewardAdEvent.LoadSuccess(placementId = placementId))
    }

    override fun showAd(options: Map<String, String>?) {
        if (showing) {
            return
        }
        if (!ready) {
            loadAd()
        }
        showing = true
        val adInfo = mockAdInfo(placementId)
        val gen = guard.begin()
        val handle = presenter.present(
            MockAdSpec(
                type = type,
                placementId = placementId,
                countdownSeconds = if (type == AdFillMockType.Splash) 5 else 0,
                rewardSeconds = 0,
                portraitCreative = portrait && type == AdFillMockType.Pause,
            ),
            object : MockAdListener {
                override fun onShown() {
                    if (!guard.live(gen)) return
                    // Only Pause logs its creative orientation; other types log an empty extra.
                    val extra = if (type == AdFillMockType.Pause) {
                        "creative=${if (portrait) "portrait" else "landscape"}"
                    } else {
                        ""
                    }
                    adFillMockLog(placementId, type, "show", extra)
                    events.tryEmit(RewardAdEvent.PlayStart(adInfo))
                }

                // Ignored entirely, so no PlayEnd is emitted either; the ad ends with Closed.
                override fun onRewardEarned() {
                    // slot 类型不发 Rewarded
                }

                override fun onClosed() {
                    if (!guard.live(gen)) {
                        adFillMockLog(placementId, type, "close", "stale=destroyed")
                        return
                    }
                    // Releases the handle before the flags change, so a later destroy does not
                    // dismiss an already closed ad.
                    guard.finish(gen)
                    adFillMockLog(placementId, type, "close")
                    showing = false
                    ready = false
                    events.tryEmit(RewardAdEvent.Closed(adInfo))
                }

                override fun onShowFailed(reason: String) {
                    if (!guard.live(gen)) {
                        adFillMockLog(placementId, type, "skip", "reason=$reason stale=destroyed")
                        return
                    }
                    guard.finish(gen)
                    adFillMockLog(placementId, type, "skip", "reason=$reason")
                    // ready stays true, so a retry skips loadAd and emits no new LoadSuccess.
                    showing = false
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
        // The guard ignores this handle if the show already ended inside present or if destroy ran
        // meanwhile.
        guard.attach(gen, handle)
    }

    override fun rewardedAdEvent(): Flow<RewardAdEvent> = events.asSharedFlow()

    override val isReady: Boolean get() = ready

    override fun destroy() {
        // True only when there was an attached handle to dismiss, which is when the destroy log is
        // written.
        if (guard.destroy()) {
            adFillMockLog(placementId, type, "destroy")
        }
        showing = false
        ready = false
    }
}
