/*
 * Sends mandatory-update reports in the background, one at a time under a single mutex. Each
 * report first drains the outbox, then sends its own request, and stores that request in the
 * outbox when send answers Retry. Events without a base are dropped before any request is built.
 */
package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.PatchReportRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 强更失败 / 放行上报：先补发积压的上报，再发本次；可重试的失败进 [outbox] 留待下次。
 */
class MandatoryFailureReporter(
    private val send: suspend (PatchReportRequest) -> MandatorySendResult,
    private val outbox: MandatoryReportOutbox,
    private val envFields: () -> MandatoryReportEnvFields?,
    private val scope: CoroutineScope,
) {
    private val mutex = Mutex()

    /** Reports [event]; without a report base there is nothing to send. */
    fun report(event: MandatoryFailureEvent, totalBytes: Long) {
        val base = event.base ?: return
        // An exception from envFields becomes null instead of stopping the report. Each call gets
        // a fresh trace id.
        val request = buildMandatoryReport(event, base, runCatching { envFields() }.getOrNull(), totalBytes, newMandatoryTraceId())
        scope.launch {
            mutex.withLock {
                // Under the lock, older pending reports are tried before the new one.
                flush()
                if (send(request) == MandatorySendResult.Retry) outbox.add(PendingMandatoryReport.of(request))
            }
        }
    }

    private suspend fun flush() {
        for (pending in outbox.all()) {
            when (send(pending.toRequest())) {
                // Stops at the first Retry, which keeps that entry and all later ones for a future
                // flush. Sent and Drop both remove the entry by trace id.
                MandatorySendResult.Retry -> return
                MandatorySendResult.Sent, MandatorySendResult.Drop -> outbox.remove(pending.traceId)
            }
        }
    }
}
