/*
 * Decides how a failed episode download may be retried and always reports the outcome back through
 * the view model as a single RetryPrechecked action.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.downloadTraceLogger
import java.util.concurrent.CancellationException

/** 重试前预检：先尝试免费重试，失败时查询是否会扣额度，再派发 RetryPrechecked。 */
internal class RetryPrecheck(
    private val model: CachingEpisodeDetailViewModel,
    private val action: CachingEpisodeDetailAction.EpisodeClicked,
) {
    suspend operator fun invoke() {
        val gate = model.failedRetryGate(action.partId)
        // Any gate other than PROCEED stops here, before any retry runs; the action carries no
        // charge, and its error is the gate's tip adapted for a route count of zero.
        if (gate != FailedDownloadRetryGate.PROCEED) {
            downloadTraceLogger.d { "retry precheck partId=${action.partId} gate=$gate" }
            model.dispatchAction(
                CachingEpisodeDetailAction.RetryPrechecked(
                    action.partId, willCharge = false,
                    error = gate.tipMessage?.adaptRouteTipToRouteCount(0),
                )
            )
            return
        }
        val withoutCharge = try {
            model.retryFailedDownloadUseCase.retryWithoutCharge(action.partId)
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            downloadTraceLogger.w { "retry precheck failed partId=${action.partId} error=$e" }
            false
        }
        // The quota query runs only when the free retry did not succeed.
        val willCharge = if (withoutCharge) false else model.retryWillChargeQuota()
        downloadTraceLogger.d { "retry precheck partId=${action.partId} withoutCharge=$withoutCharge willCharge=$willCharge" }
        // storageFullBlocked is set only when both the free retry and the charge path are ruled
        // out, e.g. withoutCharge=false and willCharge=false gives true.
        model.dispatchAction(
            CachingEpisodeDetailAction.RetryPrechecked(
                partId = action.partId,
                willCharge = willCharge,
                storageFullBlocked = !withoutCharge && !willCharge,
            )
        )
    }
}
