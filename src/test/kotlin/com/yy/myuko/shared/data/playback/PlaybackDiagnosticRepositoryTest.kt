/*
 * Runs a playback diagnostic report through the use case and the repository with a scripted
 * invoker and a file-backed pending store, then resends on the next start once the invoker
 * succeeds.
 */
package com.yy.myuko.shared.data.playback

import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.shared.data.playback.api.PlaybackDiagnosticApi
import com.yy.myuko.shared.data.playback.local.PlaybackDiagnosticPendingFileStore
import com.yy.myuko.shared.data.playback.repository.PlaybackDiagnosticRepositoryImpl
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticContext
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticEventType
import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticReport
import com.yy.myuko.shared.domain.playback.usecase.PlaybackDiagnosticBootResend
import com.yy.myuko.shared.domain.playback.usecase.ReportPlaybackDiagnosticUseCase
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A diagnostic that fails to send waits on disk and goes out with the next start's resend. */
class PlaybackDiagnosticRepositoryTest {
    /**
     * Records every op it is asked for and answers with the current status; 200 gets an accepted
     * report body, any other status a plain busy body.
     */
    private class Invoker(var status: Int) : SemanticInvoker {
        val ops = mutableListOf<String>()
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            ops += op
            return RdicResponse(status, if (status == 200) """{"reportId":"r1","accepted":true}""" else "busy")
        }
    }

    @Test
    fun failedReportIsQueuedAndResentOnNextStart() = runBlocking {
        // A fresh temp directory keeps the pending store's files apart from other runs.
        val dir = Files.createTempDirectory("diag").toFile()
        val invoker = Invoker(status = 503)
        val queue = PlaybackDiagnosticPendingFileStore(SystemPath(Path(dir.path)))
        val repository = PlaybackDiagnosticRepositoryImpl(PlaybackDiagnosticApi(invoker), queue)
        val report = PlaybackDiagnosticReport(
            eventType = PlaybackDiagnosticEventType.Error,
            reportedAt = 1L,
            sessionId = "s1",
            context = PlaybackDiagnosticContext(videoId = "42", playerCode = "a"),
            errorCode = "ZQ_1001",
        )

        // A 503 makes the report fail, and the request is left in the pending store.
        assertTrue(ReportPlaybackDiagnosticUseCase(repository)(report).isLeft())
        assertEquals("s1", queue.list().single().request.sessionId)

        invoker.status = 200
        // With 200 the boot resend sends the one queued report and returns 1.
        assertEquals(1, PlaybackDiagnosticBootResend(repository).run())
        assertTrue(queue.list().isEmpty())
        // One op for the failed send and one for the resend.
        assertEquals(listOf("playback.diagnostic", "playback.diagnostic"), invoker.ops)
        // The temp directory is removed at the end.
        assertTrue(dir.deleteRecursively())
    }
}
