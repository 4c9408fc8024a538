/*
 * Waits for a queued call's written signal, and only if the call was written completes firstWrite
 * and logs waits over 500 ms since queuedAt, tagging high-priority calls.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import kotlinx.coroutines.CompletableDeferred
import kotlin.time.TimeMark

internal suspend fun RdicInvoker.writeWatch(
    call: PendingCall,
    firstWrite: CompletableDeferred<Unit>,
    queuedAt: TimeMark,
    highPriority: Boolean,
    op: String,
    token: String,
) {
    if (call.written.await()) {
        firstWrite.complete(Unit)
        val waitMs = queuedAt.elapsedNow().inWholeMilliseconds
        if (waitMs > 500) {
            val prio = if (highPriority) " prio=high" else ""
            log("rdic_queue_wait op=$op token=$token wait_ms=$waitMs$prio")
        }
    }
}
