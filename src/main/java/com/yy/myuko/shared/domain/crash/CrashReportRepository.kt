package com.yy.myuko.shared.domain.crash

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.CrashReportReceipt

/** Crash reports: the local queue of reports not sent yet, and the upload. */
interface CrashReportRepository {
    /** Queues [report] on disk until it is sent. */
    fun savePending(report: CrashReport): Either<DomainError, Unit>

    /** The queued reports, oldest first. */
    suspend fun loadPending(): Either<DomainError, List<CrashReport>>

    suspend fun deletePending(crashId: String)

    /** Sends [report] to the server. */
    suspend fun report(report: CrashReport): Either<DomainError, CrashReportReceipt>

    /** Sends a queued [report] and takes it off the queue once the server has it. */
    suspend fun upload(report: CrashReport): Either<DomainError, CrashReportReceipt> =
        report(report).onRight { deletePending(report.crashId) }
}

/** Large attachments (ANR traces) sent in parts after the main queue; each part travels as a report. */
interface CrashTraceAttachments {
    /** The next part to send, skipping attachments whose main report is still in [skip]; null when none is left. */
    fun nextPart(skip: Set<String>): CrashReport?

    /** The crash id of the attachment [part] belongs to. */
    fun ownerOf(part: CrashReport): String

    fun partSent(part: CrashReport)

    /** Drops the whole attachment of [crashId]. */
    fun drop(crashId: String)
}

/** When the same fingerprint was last sent and how many were held back since. */
data class CrashThrottleEntry(
    val lastReportedAt: Long,
    val suppressed: Int,
    val eventType: String? = null,
)

/** Where the upload throttle keeps its entries between runs. */
interface CrashThrottleStore {
    suspend fun load(): Map<String, CrashThrottleEntry>

    suspend fun save(entries: Map<String, CrashThrottleEntry>)
}

/** The client config the throttle windows come from. */
interface CrashThrottleConfigSource {
    suspend fun configs(): Map<String, String>?
}
