/*
 * Two thin wrappers over PlaybackDiagnosticRepository. One forwards a single diagnostic report and
 * returns the repository's Either unchanged; the other triggers a resend of queued reports and
 * passes back the count.
 */
package com.yy.myuko.shared.domain.playback.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.playback.PlaybackDiagnosticRepository
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticReport

/** 上报一条播放诊断事件。 */
class ReportPlaybackDiagnosticUseCase(
    private val repository: PlaybackDiagnosticRepository,
) {
    suspend operator fun invoke(report: PlaybackDiagnosticReport): Either<DomainError, Unit> =
        repository.report(report)
}

/** 冷启动后补报积压的播放诊断；返回补报成功的条数。 */
class PlaybackDiagnosticBootResend(
    private val repository: PlaybackDiagnosticRepository,
) {
    suspend fun run(): Int = repository.resendPending()
}
