/*
 * Reports playback diagnostics now and resends the backlog later.
 */
package com.yy.myuko.shared.domain.playback

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticReport

/** 播放诊断上报；上报失败的留待下次启动补报。 */
interface PlaybackDiagnosticRepository {
    /**
     * A Left result is a failed report.
     */
    suspend fun report(report: PlaybackDiagnosticReport): Either<DomainError, Unit>

    /** 补报积压的诊断，返回补报成功的条数。 */
    suspend fun resendPending(): Int
}
