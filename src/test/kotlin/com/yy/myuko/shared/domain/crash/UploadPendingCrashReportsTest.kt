/*
 * Tests UploadPendingCrashReportsUseCase against an in-memory report repository and throttle
 * store. FakeRepo keeps the pending list, answers each send through the given function and deletes
 * pending reports by crash id. The first test covers a refused v2 report being retried in its v1
 * form while reports the server could not take stay pending. The second covers CrashUploadThrottle
 * holding back a repeat inside its window and carrying the held-back count onto the next send.
 */
package com.yy.myuko.shared.domain.crash

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.crash.model.CrashReport
import com.yy.myuko.shared.domain.crash.model.CrashReportReceipt
import com.yy.myuko.shared.domain.crash.model.CrashReportUploadSummary
import com.yy.myuko.shared.domain.crash.usecase.UploadPendingCrashReportsUseCase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class UploadPendingCrashReportsTest {
    /**
     * v2 sets schemaVersion 2 and an abi, otherwise both are null; all reports share the same
     * exception, message and stack trace.
     */
    private fun report(id: String, v2: Boolean = false) = CrashReport(
        crashId = id, occurredAt = 1L, threadName = "main", exceptionClass = "java.lang.IllegalStateException",
        message = "boom", stackTrace = "java.lang.IllegalStateException: boom\n\tat a.B.c(B.kt:42)",
        appVersion = "1", osVersion = "14", deviceModel = "m", hotplugVersion = null, uptimeMs = 5L,
        schemaVersion = if (v2) 2 else null, eventType = "java_crash", abi = if (v2) "arm64-v8a" else null,
    )

    private class FakeRepo(var pending: MutableList<CrashReport>, val answer: (CrashReport) -> Either<DomainError, CrashReportReceipt>) :
        CrashReportRepository {
        // report adds to sent after answer runs, so failed sends are recorded too.
        val sent = mutableListOf<CrashReport>()
        override fun savePending(report: CrashReport): Either<DomainError, Unit> = Unit.right().also { pending += report }
        override suspend fun loadPending(): Either<DomainError, List<CrashReport>> = pending.toList().right()
        override suspend fun deletePending(crashId: String) { pending.removeAll { it.crashId == crashId } }
        override suspend fun report(report: CrashReport) = answer(report).also { sent += report }
    }

    private class MemoryStore : CrashThrottleStore {
        var entries = emptyMap<String, CrashThrottleEntry>()
        override suspend fun load() = entries
        override suspend fun save(entries: Map<String, CrashThrottleEntry>) { this.entries = entries }
    }

    @Test
    fun rejectedV2IsRetriedAsV1AndServerTroubleKeepsTheRest() = runBlocking {
        // The v2 payload is refused with a 400, its v1 form goes through; then the server is down.
        val repo = FakeRepo(mutableListOf(report("a", v2 = true), report("b"), report("c"))) { r ->
            when {
                // Keyed on abi: a has one only in its v2 form, so the v1 retry gets the receipt.
                r.crashId == "a" && r.abi != null -> DomainError.Network.Http(400).left()
                r.crashId == "a" -> CrashReportReceipt("r-a").right()
                else -> DomainError.Network.Http(503).left()
            }
        }
        // No throttle is passed here, so nothing is held back.
        val summary = UploadPendingCrashReportsUseCase(repo, null, null)().getOrNull()
        // a was sent and removed from pending, while b and c stay pending after their 503 answers.
        assertEquals(CrashReportUploadSummary(1, 0, 2, 0), summary)
        assertEquals(listOf("b", "c"), repo.pending.map { it.crashId })
    }

    @Test
    fun sameFingerprintInsideTheWindowIsHeldBackAndCountedOnTheNextSend() = runBlocking {
        var now = 0L
        val store = MemoryStore()
        // The clock lambda reads now, so the test moves time forward by assigning to it.
        val throttle = CrashUploadThrottle(store, null) { now }
        val repo = FakeRepo(mutableListOf(report("a"), report("b"))) { CrashReportReceipt(it.crashId).right() }
        // Same fingerprint twice: one sent, one held back.
        assertEquals(CrashReportUploadSummary(1, 0, 0, 1), UploadPendingCrashReportsUseCase(repo, throttle, null)().getOrNull())
        // After the 60-minute window the next one goes out carrying the held-back count.
        now = 61 * 60_000L
        repo.pending += report("c")
        UploadPendingCrashReportsUseCase(repo, throttle, null)()
        // c goes out with repeatCount 1, for the one report held back earlier.
        assertEquals(1, repo.sent.last().repeatCount)
    }
}
