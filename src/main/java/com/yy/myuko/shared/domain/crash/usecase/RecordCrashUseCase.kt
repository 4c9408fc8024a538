/*
 * Builds a v2 java_crash report from an uncaught throwable, writes it to the pending queue, then
 * may try one bounded upload, all inside runBlocking on the calling thread. The queue write must
 * succeed before any upload is tried, and its failure is the only Left returned. A failed or
 * timed-out upload still gives Right with a null receipt, leaving the queued report for a later
 * send.
 */
package com.yy.myuko.shared.domain.crash.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.model.CrashEnvironmentProvider
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.CrashReportReceipt
import com.yy.myuko.shared.domain.crash.model.UncaughtCrash
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Records an uncaught crash: builds its report, queues it on disk and, when [uploadTimeoutMs] allows,
 * tries to send it at once (the queued copy is sent on the next start otherwise).
 */
class RecordCrashUseCase(
    private val repository: CrashReportRepository,
    private val deviceProvider: DeviceProvider,
    private val clock: Clock,
    private val environmentProvider: CrashEnvironmentProvider,
) {
    /** The queued report, and the server's receipt when the immediate upload went through. */
    data class Recorded(val report: CrashReport, val receipt: CrashReportReceipt?)

    /** Runs on the crashing thread, so it blocks until the report is queued (and the upload tried). */
    operator fun invoke(
        crash: UncaughtCrash,
        uptimeMs: Long,
        uploadTimeoutMs: Long,
        phase: String?,
    ): Either<DomainError, Recorded> = runBlocking {
        /**
         * bind short-circuits the either block, so a failed savePending returns Left and skips the
         * upload.
         */
        either {
            val report = buildReport(crash, uptimeMs, phase)
            repository.savePending(report).bind()
            // A zero or negative timeout skips the upload, so the report then lives only in the
            // queue.
            val receipt = if (uploadTimeoutMs > 0) {
                // A timeout and a Left from upload both give a null receipt; the default upload
                // deletes the queued copy only after a successful send.
                withTimeoutOrNull(uploadTimeoutMs) { repository.upload(report).getOrNull() }
            } else {
                null
            }
            Recorded(report, receipt)
        }
    }

    /**
     * Every provider read is wrapped in runCatching, so a failing provider leaves an empty or null
     * field instead of throwing while a crash is already being handled.
     */
    private fun buildReport(crash: UncaughtCrash, uptimeMs: Long, phase: String?): CrashReport {
        // The one timestamp feeds both crashId and occurredAt, so the id's prefix always matches
        // the report time.
        val now = clock.now().toEpochMilliseconds()
        val env = runCatching { environmentProvider.current() }.getOrNull()
        // crashId is the epoch millis, an underscore, then the first 12 hex characters of a random
        // UUID with its dashes removed. Of the v2 exit, native, patch and breadcrumb fields, only
        // the environment ones listed here are filled.
        return CrashReport(
            crashId = "${now}_${UUID.randomUUID().toString().replace("-", "").take(12)}",
            occurredAt = now,
            threadName = crash.threadName,
            exceptionClass = crash.throwable::class.qualifiedName ?: crash.throwable.javaClass.name,
            message = crash.throwable.message,
            stackTrace = crash.throwable.stackTraceToString(),
            appVersion = runCatching { deviceProvider.appVersion }.getOrDefault(""),
            osVersion = runCatching { deviceProvider.osVersion }.getOrDefault(""),
            deviceModel = runCatching { deviceProvider.deviceModel }.getOrDefault(""),
            hotplugVersion = runCatching { deviceProvider.hotplugVersion }.getOrNull(),
            uptimeMs = uptimeMs,
            schemaVersion = 2,
            eventType = "java_crash",
            source = "uncaught",
            processName = env?.processName,
            pid = env?.pid,
            startPhase = phase,
            processUptimeMs = env?.processUptimeMs,
            abi = env?.abi,
            is64Bit = env?.is64Bit,
            pageSize = env?.pageSize,
            baseVersionCode = env?.baseVersionCode,
            patchLoadedVersion = env?.patchLoadedVersion,
            foreground = env?.foreground,
            availMemKb = env?.availMemKb,
            totalMemKb = env?.totalMemKb,
        )
    }
}
