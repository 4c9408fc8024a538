package com.yy.myuko.feature.advertising

import com.yy.myuko.feature.advertising.error.AdError
import com.yy.myuko.feature.advertising.event.AdSourceEvent
import com.yy.myuko.feature.advertising.preload.AdPreloader
import com.yy.myuko.feature.advertising.types.reward.RewardAdEvent
import com.yy.myuko.feature.advertising.types.reward.RewardAdState
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow

/** Preloader of a process whose ABI has ads disabled ([AdAbiGate.supported] false): nothing is ever preloaded. */
internal class Abi32DisabledAdPreloader<R> : AdPreloader<R> {
    override fun preload(request: R) {
        AdAbiGate.logSkipped("preload", null)
    }

    override fun isReady(placementId: String): Boolean = false

    override fun clear(placementId: String) = Unit

    override fun clearAll() = Unit
}

/** Reward state of a process whose ABI has ads disabled: every load answers a local no-fill. */
internal class Abi32DisabledRewardAdState(
    private val placementId: String,
) : RewardAdState {
    private val events = MutableSharedFlow<RewardAdEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val isReady: Boolean get() = false

    override fun adSourceStatusEvent(): Flow<AdSourceEvent> = emptyFlow()

    override fun rewardedAdEvent(): Flow<RewardAdEvent> = events.asSharedFlow()

    override fun loadAd() {
        AdAbiGate.logSkipped("reward_load", placementId)
        events.tryEmit(RewardAdEvent.LoadError(AdError.Unknown(DISABLED_CODE, DISABLED_REASON), placementId, DISABLED_REASON))
    }

    override fun showAd(options: Map<String, String>?) {
        AdAbiGate.logSkipped("reward_show", placementId)
        events.tryEmit(RewardAdEvent.PlayError(AdError.Unknown(DISABLED_CODE, DISABLED_REASON), placementId, DISABLED_REASON))
    }

    override fun destroy() = Unit

    private companion object {
        /** The same code and reason the init path reports when the ABI has ads disabled. */
        const val DISABLED_CODE = -700002
        const val DISABLED_REASON = "abi32_ad_disabled"
    }
}
