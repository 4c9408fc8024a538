/*
 * Reports a diagnostic through PlaybackDiagnosticApi. When the call returns Left, the same request
 * is saved in the pending queue under a fresh random UUID. resendPending later walks the queue and
 * removes each entry whose resend succeeds.
 */
package com.yy.myuko.shared.data.playback.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.playback.api.PlaybackDiagnosticApi
import com.yy.myuko.shared.data.playback.local.PendingPlaybackDiagnostic
import com.yy.myuko.shared.data.playback.local.PlaybackDiagnosticPendingQueue
import com.yy.myuko.shared.data.playback.model.toRequest
import com.yy.myuko.shared.domain.playback.PlaybackDiagnosticRepository
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticReport
import java.util.UUID

/** 上报失败的诊断存进待补报队列；补报成功的从队列删除。 */
class PlaybackDiagnosticRepositoryImpl(
    private val api: PlaybackDiagnosticApi,
    private val pendingQueue: PlaybackDiagnosticPendingQueue,
) : PlaybackDiagnosticRepository {
    override suspend fun report(report: PlaybackDiagnosticReport): Either<DomainError, Unit> {
        val request = report.toRequest()
        // The successful payload is discarded with map {}. On Left the request is queued, and the
        // Left is still returned to the caller.
        return api.report(request).map { }.onLeft {
            pendingQueue.save(PendingPlaybackDiagnostic(UUID.randomUUID().toString(), request))
        }
    }

    /**
     * Returns how many entries were sent, which is 0 for an empty queue. Failed entries keep their
     * ids and stay queued for the next call.
     */
    override suspend fun resendPending(): Int {
        var sent = 0
        for (pending in pendingQueue.list()) {
            if (api.report(pending.request).isRight()) {
                pendingQueue.delete(pending.id)
                sent++
            }
        }
        return sent
    }
}
