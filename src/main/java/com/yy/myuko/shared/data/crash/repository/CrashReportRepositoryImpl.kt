/*
 * Queues crash reports as files and sends them to the server. savePending writes a report through
 * the file store, loadPending reads all stored reports back as domain objects, report sends one to
 * the API, and deletePending removes one file by crash id. Nothing here links sending to deleting:
 * a sent report stays in the store until deletePending is called for it.
 */
package com.yy.myuko.shared.data.crash.repository

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.crash.api.CrashReportApi
import com.yy.myuko.shared.data.crash.local.CrashReportFileStore
import com.yy.myuko.shared.data.crash.model.toFileData
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.CrashReportReceipt

/** Crash reports queued as files in [crashReportFileStore] and sent through [crashReportApi]. */
class CrashReportRepositoryImpl(
    private val crashReportApi: CrashReportApi,
    private val crashReportFileStore: CrashReportFileStore,
) : CrashReportRepository {
    /**
     * Both failure paths become DomainError.Persistence. An exception from the store keeps its
     * cause, while a store result of false gives an error with no cause. Unlike the other members
     * this is not suspend, so it runs on the caller's thread.
     */
    override fun savePending(report: CrashReport): Either<DomainError, Unit> =
        Either.catch { crashReportFileStore.save(report.toFileData()) }
            .mapLeft { DomainError.Persistence(it) }
            .let { saved ->
                when (saved) {
                    is Either.Left -> saved
                    is Either.Right -> if (saved.value) Unit.right() else DomainError.Persistence().left()
                }
            }

    override suspend fun loadPending(): Either<DomainError, List<CrashReport>> =
        Either.catch { crashReportFileStore.list().map { it.toDomain() } }.mapLeft { DomainError.Persistence(it) }

    override suspend fun deletePending(crashId: String) {
        // Failures are swallowed, so the caller gets no sign of whether the file was removed.
        runCatching { crashReportFileStore.delete(crashId) }
    }

    /**
     * repeatCount is sent alongside the file form of the report. API errors pass through
     * unchanged, and only the reportId of a success is kept.
     */
    override suspend fun report(report: CrashReport): Either<DomainError, CrashReportReceipt> =
        crashReportApi.report(report.toFileData(), report.repeatCount).map { CrashReportReceipt(it.reportId) }
}
