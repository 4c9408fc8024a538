/*
 * Uploads queued crash reports in order, then uploads stored attachment parts, and returns counts
 * of uploaded, dropped, deferred and suppressed entries. invoke loads the queue and opens an
 * optional throttle round, and it closes that round after upload finishes. upload sorts each
 * report by outcome. Success, rejection and suppression all delete the local entry. A temporary
 * failure stops the loop and counts that report and every later one as deferred. Attachments are
 * tried only after the whole main queue has been handled without deferral.
 */
package com.yy.myuko.shared.domain.crash.usecase

import arrow.core.Either
import arrow.core.raise.either

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.CrashTraceAttachments
import com.yy.myuko.shared.domain.crash.CrashUploadThrottle
import com.yy.myuko.shared.domain.crash.error.CrashReportError
import com.yy.myuko.shared.domain.crash.error.toCrashReportError
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.CrashReportUploadSummary
import com.yy.myuko.shared.domain.crash.model.withoutV2Fields

import java.util.HashSet

/**
 * 把待传队列里的崩溃日志上报到服务端。
 *
 * 单条结果分流：
 * - 上报成功：删本地。
 * - 服务端拒收：带 [CrashReport.schemaVersion] 的条目先用 v2 字段全空的 v1 精简体（[withoutV2Fields]）
 *   重传一次；重传成功删本地，仍被拒（或没有可重传的 v1 精简体）则删本地并丢弃附件。
 * - 服务端暂不可用：当前及之后的条目保留到下次启动。
 *
 * @param throttle 上报限流（见 [CrashUploadThrottle]）：非 null 时逐条判定上报或压制，被压制的只删本地并计数；
 *   重复条上报时带上补报次数，成功后登记到本轮限流。
 * @param attachments 持久化大块附件队列（见 [CrashTraceAttachments]）：非 null 时，主队列处理完后逐段上报附件；
 *   主条被压制或被丢弃时同 id 的附件一并丢弃。
 */
class UploadPendingCrashReportsUseCase(
    private val repository: CrashReportRepository,
    private val throttle: CrashUploadThrottle?,
    private val attachments: CrashTraceAttachments?,
) {
    /**
     * If loading fails, bind short-circuits before any throttle round is opened, so no round is
     * left to close.
     */
    suspend operator fun invoke(): Either<CrashReportError, CrashReportUploadSummary> = either {
        val pending = repository.loadPending().mapLeft { it.toCrashReportError() }.bind()
        // The round is null when no throttle is configured, and then every report goes straight to
        // the server.
        val round = throttle?.open()
        try {
            upload(pending, round)
        } finally {
            // finally closes the round even when upload throws or the coroutine is cancelled.
            round?.close()
        }
    }

    private suspend fun upload(
        pending: List<CrashReport>,
        round: CrashUploadThrottle.Round?,
    ): CrashReportUploadSummary {
        var uploaded = 0
        var dropped = 0
        var suppressed = 0

        // deferred is how many reports stay queued. For example, with 5 pending and a temporary
        // failure at index 2, deferred is 5 - 2 = 3: the failing report plus the two after it.
        fun summary(deferred: Int) = CrashReportUploadSummary(uploaded, dropped, deferred, suppressed)

        pending.forEachIndexed { index, report ->
            // 限流在网络请求之前判定，被压制的根本不上报。
            val decision = round?.decide(report)
            // The report is suppressed without any network call, and its local entry and
            // attachments are removed as if it had been handled.
            if (decision == CrashUploadThrottle.Decision.Suppress) {
                Logger.i { "崩溃日志同指纹限流窗口内已报，只计数 crashId=${report.crashId} eventType=${report.eventType} windowMin=${round?.windowMinutes(report.eventType)}" }
                repository.deletePending(report.crashId)
                attachments?.drop(report.crashId)
                suppressed++
                return@forEachIndexed
            }
            // upload is null when there is no throttle or the decision is not Upload. Then no
            // repeat count is attached and nothing is registered with the round.
            val upload = decision as? CrashUploadThrottle.Decision.Upload
            // 主条带走补报次数（repeatCount）上服务端。
            val toSend = if (upload != null && upload.repeat > 0) {
                report.copy(repeatCount = upload.repeat)
            } else {
                report
            }
            val result = repository.report(toSend)
            when (result) {
                is Either.Right -> {
                    Logger.i { "崩溃日志已上报 crashId=${toSend.crashId} reportId=${result.value.reportId}${toSend.repeatCount?.let { " repeat=$it" } ?: ""}" }
                    repository.deletePending(toSend.crashId)
                    // The round registers the report only after the server has accepted it.
                    upload?.let { round?.reported(it, toSend) }
                    uploaded++
                }
                is Either.Left -> when (result.value.toCrashReportError()) {
                    CrashReportError.Rejected -> {
                        // 带 schemaVersion 的条目最多用 v1 精简体重传一次；再被拒才真丢弃。
                        val v1Retry = if (toSend.schemaVersion != null) {
                            repository.report(toSend.withoutV2Fields())
                        } else {
                            null
                        }
                        when {
                            // v2 被拒但 v1 精简体已接收。
                            v1Retry is Either.Right -> {
                                Logger.e { "崩溃日志 v2 载荷被拒，v1 精简体已上报 crashId=${toSend.crashId} eventType=${toSend.eventType} reportId=${v1Retry.value.reportId}: ${result.value}" }
                                repository.deletePending(toSend.crashId)
                                // The round registers toSend, not the stripped v1 copy that was
                                // actually accepted.
                                upload?.let { round?.reported(it, toSend) }
                                uploaded++
                            }
                            // A temporary failure on the v1 retry defers this report and every
                            // later one. The entry stays queued, so the next launch starts again
                            // from the full payload.
                            v1Retry is Either.Left && v1Retry.value.toCrashReportError() != CrashReportError.Rejected -> {
                                Logger.w { "崩溃日志 v1 回退暂不可用，保留 ${pending.size - index} 条到下次启动: ${v1Retry.value}" }
                                return summary(pending.size - index)
                            }
                            else -> {
                                Logger.e { "崩溃日志被服务端拒绝，丢弃 crashId=${toSend.crashId} eventType=${toSend.eventType}: ${result.value}${(v1Retry as? Either.Left)?.let { " / v1 回退: ${it.value}" } ?: ""}" }
                                repository.deletePending(toSend.crashId)
                                attachments?.drop(toSend.crashId)
                                // A rejected report is still registered with the round, just as on
                                // success.
                                upload?.let { round?.reported(it, toSend) }
                                dropped++
                            }
                        }
                    }
                    // Both non-rejection errors are treated as temporary and defer the rest of the
                    // queue.
                    CrashReportError.Unavailable, CrashReportError.Unknown -> {
                        Logger.w { "崩溃日志上报暂不可用，保留 ${pending.size - index} 条到下次启动: ${result.value}" }
                        return summary(pending.size - index)
                    }
                }
            }
        }
        // 主队列处理完后上报大块附件。
        attachments?.let { uploadAttachments(it) }
        // Reached only when every entry was uploaded, dropped or suppressed, so nothing is
        // deferred.
        return summary(0)
    }

    /**
     * 逐段上报持久化大块附件，每轮最多 40 段。单段成功即标记已发（[CrashTraceAttachments.partSent]）；
     * 服务端明确拒收（Rejected）时丢弃该段所属的整份附件；暂不可用（Unavailable/Unknown）时停下，
     * 留到下次启动再试。
     */
    private suspend fun uploadAttachments(attachments: CrashTraceAttachments) {
        // The queue is reloaded after the main pass's deletions. If that reload fails, attachment
        // upload is skipped.
        val pendingIds = (repository.loadPending().getOrNull() ?: return).mapTo(HashSet()) { it.crashId }
        // The 40-iteration bound also counts iterations that ended in a rejection drop.
        repeat(40) {
            val part = attachments.nextPart(pendingIds) ?: return
            val result = repository.report(part)
            when {
                result is Either.Right -> attachments.partSent(part)
                result is Either.Left && result.value.toCrashReportError() == CrashReportError.Rejected -> {
                    Logger.e { "崩溃附件段被服务端拒绝，丢弃整份 crashId=${part.crashId}: ${result.value}" }
                    // ownerOf maps the part back to its crash id, and the whole attachment under
                    // that id is discarded.
                    attachments.drop(attachments.ownerOf(part))
                }
                else -> {
                    Logger.w { "崩溃附件段上报暂不可用，留到下次启动 crashId=${part.crashId}" }
                    // This return leaves uploadAttachments entirely, not just the current repeat
                    // iteration.
                    return
                }
            }
        }
    }

    private companion object {
        private val Logger = logger("CrashReportUpload")
    }
}
