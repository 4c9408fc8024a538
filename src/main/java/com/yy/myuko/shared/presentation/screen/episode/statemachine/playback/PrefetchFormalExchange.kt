/*
 * Resolves the episode-switch ad gate while a formal exchange for the prefetched source runs
 * concurrently, then either reuses that exchange or hands over to a refetch. Both run in one
 * coroutineScope. The exchange starts first in async, and the gate is awaited inline. Its release
 * is reported before any decision is made. When gateCarriesNewCredential holds, the exchange is
 * cancelled. A ClearNoAd gate with a successful exchange reuses it. Every other case ends in
 * Refetch.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either

import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PreGrantedAdGate
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackStateMachine.PrefetchGate

import kotlin.time.TimeSource

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** 切集闸与预取线路的正式兑换并行：闸带新凭证时丢弃兑换结果，否则按闸结果复用兑换或交给重取 */
internal suspend fun PlaybackStateMachine.resolvePrefetchedGateWithFormalExchangeInner(
    pending: PlaybackState.AccessPending,
    prepared: PreparedPlaySource.Remote,
): PrefetchGate = coroutineScope {
    val selection = pending.selection
    // 闸与正式兑换并行起跑；兑换完成时记录耗时，未完成为 -1
    val exchangeMark = TimeSource.Monotonic.markNow()
    var exchangeDoneMs = -1L
    val exchange = async {
        formalExchangeForPrefetch(selection, prepared, pending, exchangeMark)
            .also { exchangeDoneMs = exchangeMark.elapsedNow().inWholeMilliseconds }
    }
    // 固定按 SwitchEpisode 的广告位请求闸
    val gateResult =
        requestSwitchGateWithinDeadline(
            selection,
            ResolveCause.SwitchEpisode.adSlot,
            takeSwitchAdDeadline(),
        )
    val gateToken = gateResult.first.adToken
    val gateSignature = gateResult.first.adSignature
    // gateMs is measured from the same mark as the exchange, so both figures share one origin. For
    // example, gateMs 800 with exchangeMs 500 means the exchange landed 300 ms before the gate
    // released.
    val gateMs = exchangeMark.elapsedNow().inWholeMilliseconds
    onAdGateReleased(selection, gateMs, gateResult.first.outcome == SwitchGateOutcome.AdShown)
    val adGate = PreGrantedAdGate(adToken = gateToken, adSignature = gateSignature)

    if (gateCarriesNewCredential(gateToken, gateSignature)) {
        PlaybackStateMachine.Logger.i {
            "event=prefetch_formal_exchange_discard episode=${selection.episodeName}" +
                " outcome=${gateResult.first.outcome} gateMs=$gateMs capped=${gateResult.second}" +
                " landed=${exchange.isCompleted}" +
                " adToken=${gateToken != null} signature=${gateSignature != null}" +
                " → 带闸结果复用预取 qualities 兑换"
        }
        // Cancelling before the early return stops coroutineScope from waiting for the unneeded
        // exchange to finish normally. The refetch then uses the gate's own credential.
        exchange.cancel()
        return@coroutineScope PrefetchGate.Refetch(adGate, prepared)
    }

    // Captured before await so the log shows whether the exchange had already finished when the
    // gate released. Read after await, it would always be true.
    val exchangeLanded = exchange.isCompleted
    val resolved = exchange.await()
    val totalMs = exchangeMark.elapsedNow().inWholeMilliseconds
    when (gateResult.first.outcome) {
        SwitchGateOutcome.ClearNoAd -> {
            when (resolved) {
                is Either.Right -> {
                    PlaybackStateMachine.Logger.i {
                        "event=prefetch_formal_exchange episode=${selection.episodeName}" +
                            " path=prefetch gateMs=$gateMs exchangeMs=$exchangeDoneMs totalMs=$totalMs" +
                            " 闸与正式兑换并行"
                    }
                    // This is the only path that reuses the exchanged source, with the quality
                    // taken from episodeSwitchQuality for the pending target.
                    PrefetchGate.Reuse(
                        resolved.value,
                        episodeSwitchQuality(selection, pending.targetQuality),
                    )
                }
                is Either.Left -> {
                    PlaybackStateMachine.Logger.w {
                        "event=prefetch_formal_exchange_fail episode=${selection.episodeName}" +
                            " gateMs=$gateMs exchangeMs=$exchangeDoneMs totalMs=$totalMs error=${resolved.value}"
                    }
                    // A failed exchange under a clear gate falls back to a refetch carrying the
                    // plain gate.
                    PrefetchGate.Refetch(adGate, prepared)
                }
            }
        }
        else -> {
            PlaybackStateMachine.Logger.i {
                "event=prefetch_formal_exchange_handover episode=${selection.episodeName}" +
                    " path=prefetch outcome=${gateResult.first.outcome} capped=${gateResult.second}" +
                    " landed=$exchangeLanded ok=${resolved.isRight()} gateMs=$gateMs exchangeMs=$exchangeDoneMs totalMs=$totalMs"
            }
            // 闸未放行为无广：带上并行兑换的结果（失败时为空）交给重取
            PrefetchGate.Refetch(
                adGate.copy(exchanged = resolved.getOrNull()),
                prepared,
            )
        }
    }
}
