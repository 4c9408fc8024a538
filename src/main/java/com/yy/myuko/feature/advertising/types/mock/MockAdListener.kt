package com.yy.myuko.feature.advertising.types.mock

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.feature.advertising.adFullscreenMockLine
import com.yy.myuko.feature.advertising.model.AdInfo
import com.yy.myuko.feature.advertising.types.reward.RewardAdEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

/** What a presented mock ad reports back. */
interface MockAdListener {
    fun onShown()

    fun onRewardEarned()

    fun onClosed()

    fun onShowFailed(reason: String)
}

internal val adFillMockLogger: Logger = logger("Advertising.AdFillMock")

internal val fullscreenMockLogger: Logger = logger("Advertising.FullscreenMock")

/** One log line for a mocked fill step ([stage]: load, show, reward, close, skip, destroy). */
fun adFillMockLog(placementId: String?, type: AdFillMockType, stage: String, extra: String = "") {
    adFillMockLogger.w { adFullscreenMockLine(placementId, type.label, stage, extra) }
}

/** Event stream of a mock ad state: no replay, 16 buffered, oldest dropped. */
internal fun mockEvents(): MutableSharedFlow<RewardAdEvent> =
    MutableSharedFlow(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

/** The ad info a mock ad reports: only its placement, from no network. */
internal fun mockAdInfo(placementId: String): AdInfo = AdInfo(placementId = placementId, networkName = "mock")
