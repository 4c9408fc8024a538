package com.yy.myuko.shared.presentation.ad

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.facade.AdError
import com.yy.myuko.feature.ad.facade.AdEvent
import com.yy.myuko.shared.domain.ad.SdkOutcome
import com.yy.myuko.shared.domain.ad.adSdkSettleCode

/**
 * 看广告页关闭（Closed）结算时的日志行。
 *
 * 搜索：`settle facade render, event=Closed, outcome=...`。
 */
internal fun closedSettleLogLine(
    slotCode: String,
    placementId: String,
    outcome: SdkOutcome,
    lc: String,
    rewarded: Boolean,
    playEnded: Boolean,
    completionEnabled: Boolean,
): String =
    "settle facade render, event=Closed, outcome=$outcome, " +
        "slot=$slotCode, placement=$placementId, lc=$lc, " +
        "afterPlayEnded=${outcome == SdkOutcome.ClosedAfterPlayEnd && completionEnabled}, " +
        "rewarded=$rewarded, playEnded=$playEnded"

// 广告外观桥接日志。
internal val adFacadeBridgeLogger: Logger = logger("Advertising.FacadeBridge")

/**
 * 纯函数：把单个 [AdEvent] 加上流内累计的状态归约为 [RenderStep]。
 */
internal fun reduceAdEvent(
    event: AdEvent,
    rewarded: Boolean,
    playEnded: Boolean = false,
    completionEnabled: Boolean = true,
): RenderStep = when (event) {
    is AdEvent.RewardEarned ->
        if (event.reward.isRewarded) RenderStep.MarkRewarded else RenderStep.Ignore
    // 关闭时按已获奖励 / 播放结束的情况决定结算结果。
    is AdEvent.Closed -> RenderStep.Settle(
        when {
            // Order matters: a reward is checked before playEnded, so a rewarded close never
            // settles as ClosedAfterPlayEnd.
            rewarded && completionEnabled -> SdkOutcome.Completed
            // A reward with completion disabled settles as InterstitialClosed, not Completed.
            rewarded -> SdkOutcome.InterstitialClosed
            // This is reached only without a reward. The Closed log line reports afterPlayEnded
            // only if completionEnabled is also true.
            playEnded -> SdkOutcome.ClosedAfterPlayEnd
            else -> SdkOutcome.UserClosed
        },
    )
    is AdEvent.LoadFailed ->
        RenderStep.Settle(
            SdkOutcome.LoadFailed(
                event.error.description,
                settleCode = event.error.settleCode(),
            ),
        )
    is AdEvent.ShowFailed ->
        RenderStep.Settle(
            SdkOutcome.PlayFailed(
                event.error.description,
                code = event.error.sdkCode(),
            ),
        )
    // 过程事件不结算。
    is AdEvent.Loaded,
    is AdEvent.Shown,
    is AdEvent.Clicked,
    is AdEvent.PlayStarted,
    is AdEvent.PlayEnded,
    is AdEvent.AutoLoadSucceeded,
    is AdEvent.AutoLoadFailed,
    is AdEvent.AutoRefreshSucceeded,
    is AdEvent.AutoRefreshFailed,
    -> RenderStep.Ignore
}

/** 事件的类名，取不到时为 `AdEvent`。 */
internal fun AdEvent.debugName(): String = this::class.simpleName ?: "AdEvent"

/** 用户放弃：已完成时仍算完成。 */
internal fun reduceUserAbandoned(completed: Boolean): SdkOutcome =
    if (completed) SdkOutcome.Completed
    else SdkOutcome.UserAbandoned

/** 凭证过期：已完成时仍算完成。 */
internal fun reduceCredentialExpired(completed: Boolean): SdkOutcome =
    if (completed) SdkOutcome.Completed
    else SdkOutcome.CredentialExpired

/**
 * 取 SDK 错误码。
 *
 * - [AdError.Load]/[AdError.Show]/[AdError.Backend]/[AdError.Initialization] 带非空码 → 该码。
 * - [AdError.Diagnostic] 且 category=RateLimited → `700660`。
 * - 其余 → null。
 */
internal fun AdError.sdkCode(): String? = when (this) {
    is AdError.Load -> code
    is AdError.Show -> code
    is AdError.Backend -> code
    is AdError.Initialization -> code
    else -> null
}?.takeIf { it.isNotBlank() }
    ?: ((this as? AdError.Diagnostic)?.takeIf { it.category == AdError.Category.RateLimited }
        ?.let { "700660" })

/**
 * 结算用错误码：加载失败带 ADN 信息时交给 [adSdkSettleCode]，否则同 [sdkCode]。
 */
internal fun AdError.settleCode(): String? {
    // A blank Load code is already null here, and that null is what adSdkSettleCode receives.
    val displayCode = sdkCode()
    val load = this as? AdError.Load
    val adnMessages = load?.adnMessages
    // Both are required: a Load error whose adnMessages is null keeps the plain sdkCode, as every
    // other error kind does.
    return if (load != null && adnMessages != null) {
        adSdkSettleCode(displayCode, adnMessages)
    } else {
        displayCode
    }
}
