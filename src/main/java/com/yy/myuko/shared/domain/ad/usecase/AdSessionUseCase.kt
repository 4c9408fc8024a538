/*
 * Runs one full-screen ad. Cheap local gates come first, then a ticket from a prepared reward
 * session or a fresh signature request, then the caller's render, and finally settle maps the SDK
 * outcome to a result. Every early rejection returns before any signature is requested. State is
 * shared through AdLocalThrottle: settle records per-slot NoFill and SDK-throttle marks, and run
 * later refuses a slot that has a recent SDK-throttle mark.
 */
package com.yy.myuko.shared.domain.ad.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdConfig
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdEventExtraEncoder
import com.yy.myuko.shared.domain.ad.AdInitStatus
import com.yy.myuko.shared.domain.ad.AdIssuedSignatureSink
import com.yy.myuko.shared.domain.ad.AdLocalThrottle
import com.yy.myuko.shared.domain.ad.AdLocalThrottleReason
import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdRewardBus
import com.yy.myuko.shared.domain.ad.AdSdkReadyGate
import com.yy.myuko.shared.domain.ad.AdSdkThrottleBackoff
import com.yy.myuko.shared.domain.ad.AdSlot
import com.yy.myuko.shared.domain.ad.AdSlotTrace
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.SdkOutcome
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.device.DeviceRepository
import com.yy.myuko.shared.domain.login.LoginOverlay
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 一次全屏广告会话：检查广告位与 SDK 状态，领取签名（已准备会话直接用其签名），
 * 交给 [run] 的 render 渲染，再把 SDK 结局折算为 [AdSuccess] / [AdError]；激励位看完后经 [AdRewardBus] 领奖。
 * 协程上下文里的 [AdSlotTrace] 与 [AdIssuedSignatureSink] 随之记录签名与领奖调用。
 */
class AdSessionUseCase(
    private val repository: AdRepository,
    private val state: AdvertisingState,
    private val bus: AdRewardBus,
    private val readyGate: AdSdkReadyGate,
    private val authRepository: AuthRepository,
    private val deviceRepository: DeviceRepository,
    private val loginOverlay: LoginOverlay,
    private val preloadCoordinator: AdPreloadCoordinator,
    private val throttle: AdLocalThrottle,
    /** 网络是否可用；null = 未知（不拦）。 */
    private val isOnline: () -> Boolean? = { null },
    private val licenseGating: AdEventExtraEncoder? = null,
    /** 签名等待上限（ms）。 */
    private val waitConfig: () -> Long = { 3_000L },
    /** 冷启动是否已稳定；稳定前首页插屏不出。 */
    private val bootColdSilenceCheck: () -> Boolean = { true },
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    private val log = logger("AdSessionUseCase")

    // Issued tickets carry an empty nonce, while prepared ones carry their session's nonce.
    // expiresAtMs is Long.MAX_VALUE when the server gave no positive lifetime.
    private class Ticket(val signature: String, val nonce: String, val placementId: String, val expiresAtMs: Long)

    suspend fun run(
        request: AdRequest,
        render: suspend (AdConfig) -> SdkOutcome,
    ): Either<AdError, AdSuccess> {
        val slot = request.slot
        // Both context elements are optional; when they are not installed, every trace and sink
        // call is skipped.
        val trace = coroutineContext[AdSlotTrace]
        val sink = coroutineContext[AdIssuedSignatureSink]
        if (!readyGate.isSupported() || state.initStatus.value == AdInitStatus.Unsupported) return AdError.NotEnabled.left()
        if (state.appSdkId == null) return AdError.InitNotReady.left()
        if (slot == AdSlot.HomeInterstitial && !bootColdSilenceCheck()) return AdError.NotEnabled.left()
        if (isOnline() == false) return AdError.NetworkError(DomainError.Network.NoConnection()).left()
        // Only SDK-throttle marks are checked here, not NoFill ones. A mark at 1000 with a 60000
        // ms backoff blocks while now is 1000 to 60999. A clock that has moved back behind the
        // mark also passes.
        val blocked = throttle.blockedReasonAmong(
            slot.code, nowMs(), listOf(AdLocalThrottleReason.SdkThrottle),
        ) { AdSdkThrottleBackoff.currentMs }
        if (blocked != null) {
            log.i { "ad session throttled locally, slot=${slot.code} reason=${blocked.traceReason}" }
            // A local block is reported as a no-fill with no signature, since none was requested.
            return AdError.NoFill().left()
        }
        // A prepared reward session supplies its ticket directly, skipping the signature request
        // and its timeout.
        val ticket = request.preparedRewardSession?.let { prepared ->
            trace?.onPreparedSignature(prepared.shouldShow)
            Ticket(prepared.signature, prepared.nonce, prepared.placementId, prepared.expiresAt)
        } ?: when (val issued = issueTicket(request, trace)) {
            is Either.Left -> return issued
            is Either.Right -> issued.value
        }
        // The sink learns the signature before rendering starts.
        sink?.onIssued(ticket.signature)
        // A user who is not logged in gets an empty id; a failing device-id read also gives an
        // empty string.
        val userId = (authRepository.loginState.value as? LoginState.LoggedIn)?.userId.orEmpty()
        val config = AdConfig(
            placementId = ticket.placementId,
            slotCode = slot.code,
            signature = ticket.signature,
            nonce = ticket.nonce,
            userId = userId,
            deviceId = runCatching { deviceRepository.getDeviceId() }.getOrDefault(""),
            credentialExpiresAtEpochMs = ticket.expiresAtMs,
        )
        // For reward slots the sink is handed a claim action before rendering. Separately, settle
        // claims through the bus when the SDK reports Completed.
        if (slot.isReward) sink?.onClaimable { bus.claim(slot.code, ticket.signature) }
        val outcome = render(config)
        sink?.onSettling()
        log.d { "ad session settled, slot=${slot.code} correlationId=${request.correlationId} outcome=$outcome" }
        return settle(slot, ticket, outcome)
    }

    private suspend fun issueTicket(request: AdRequest, trace: AdSlotTrace?): Either<AdError, Ticket> {
        val slot = request.slot
        trace?.onSignatureRequested()
        // A reply slower than waitConfig ms becomes Timeout. Any orientation except Landscape asks
        // for a vertical signature.
        val answer = withTimeoutOrNull(waitConfig()) {
            repository.getSignature(slot.code, request.orientation != AdOrientation.Landscape)
        } ?: return AdError.Timeout.left()
        val signature = when (answer) {
            is Either.Left -> return AdError.NetworkError(answer.value).left()
            is Either.Right -> answer.value
        }
        trace?.onSignature(signature.shouldShow, signature.denyReason, signature.quotaExhausted)
        // Quota is checked before shouldShow, so an exhausted quota reports QuotaExhausted even
        // when shouldShow is also false.
        if (signature.quotaExhausted) return AdError.QuotaExhausted.left()
        if (!signature.shouldShow) return AdError.NotEnabled.left()
        val portrait = state.placementIdPortrait(slot).takeIf { request.orientation != AdOrientation.Landscape }
        // The server's id wins, then the non-empty portrait id for non-landscape requests, then
        // the slot's general id. A landscape request with an empty server id uses
        // state.placementId(slot); if that is empty too, the slot is reported as misconfigured.
        val placementId = signature.placementId.ifEmpty { portrait?.ifEmpty { null } ?: state.placementId(slot).orEmpty() }
        if (placementId.isEmpty()) return AdError.SlotMisconfigured("no placement for ${slot.code}").left()
        // A lifetime of 300 s issued at now 10000 expires at 310000. A lifetime of zero or less
        // never expires.
        val expiresAt = if (signature.expiresInSeconds > 0) nowMs() + signature.expiresInSeconds * 1000 else Long.MAX_VALUE
        return Ticket(signature.signature, "", placementId, expiresAt).right()
    }

    private suspend fun settle(slot: AdSlot, ticket: Ticket, outcome: SdkOutcome): Either<AdError, AdSuccess> {
        val sig = ticket.signature
        val recorded = AdSuccess.Recorded(adToken = null, adSignature = sig, nonce = ticket.nonce)
        return when (outcome) {
            // Only a reward slot claims after completion. A network failure becomes
            // ClaimNoNetwork, and any other failure becomes ClaimResultUncertain carrying the
            // nonce.
            SdkOutcome.Completed ->
                if (!slot.isReward) recorded.right()
                else bus.claim(slot.code, sig).fold(
                    { error ->
                        if (error is DomainError.Network) AdError.ClaimNoNetwork(error, sig).left()
                        else AdError.ClaimResultUncertain(ticket.nonce, error, sig).left()
                    },
                    { claim ->
                        AdSuccess.Rewarded(claim.amount, claim.rewardType, claim.adToken, sig, ticket.nonce).right()
                    },
                )
            SdkOutcome.InterstitialClosed -> recorded.right()
            // Closing after the video ended still fails a reward slot, but counts as a plain
            // success for other slots.
            SdkOutcome.ClosedAfterPlayEnd ->
                if (slot.isReward) AdError.UserClosed(adSignature = sig, afterPlayEnded = true).left() else recorded.right()
            SdkOutcome.UserClosed ->
                if (slot.isReward) AdError.UserClosed(adSignature = sig).left() else recorded.right()
            // Abandonment fails every slot, reward or not.
            SdkOutcome.UserAbandoned -> AdError.UserClosed(adSignature = sig, userAbandoned = true).left()
            SdkOutcome.CredentialExpired -> AdError.CredentialExpired(sig).left()
            SdkOutcome.NoFill -> {
                // The NoFill mark is recorded for other throttle readers; run itself checks only
                // SDK-throttle marks.
                throttle.record(slot.code, AdLocalThrottleReason.NoFill, nowMs())
                AdError.NoFill(adSignature = sig).left()
            }
            is SdkOutcome.LoadFailed -> {
                // This one load-failure code records an SDK-throttle mark. The mark makes run
                // reject the slot for the next AdSdkThrottleBackoff.currentMs, which is 60000 ms.
                if (outcome.code == "700660") throttle.record(slot.code, AdLocalThrottleReason.SdkThrottle, nowMs())
                AdError.LoadFailed(outcome.message, adSignature = sig).left()
            }
            is SdkOutcome.PlayFailed -> AdError.PlayFailed(outcome.message, adSignature = sig).left()
            is SdkOutcome.LoadAbandoned -> AdError.Timeout.left()
        }
    }
}
