package com.yy.myuko.component.ktor

import com.yy.myuko.core.platform.logger
import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private val bgCancelLog = logger("BgCancel")

val BackgroundCancellation: ClientPlugin<BackgroundCancellationConfig> =
    createClientPlugin("BackgroundCancellation", { BackgroundCancellationConfig() }) {
        val scope = pluginConfig.scope
        on(Send) { request ->
            val callerJob = currentCoroutineContext()[Job] ?: return@on proceed(request)
            // The caller's Job is removed, so caller cancellation cannot cancel the request
            // directly. UNDISPATCHED starts it at once, up to its first suspension.
            val deferredCall = scope.async(
                context = currentCoroutineContext().minusKey(Job),
                start = CoroutineStart.UNDISPATCHED
            ) {
                proceed(request)
            }
            val call = try {
                deferredCall.await()
            } catch (e: CancellationException) {
                val handedOffDeferred = CompletableDeferred<Unit>()
                scope.launch {
                    try {
                        // Cancel the pending request with the caller's cause; the hand-off
                        // is signalled either way.
                        deferredCall.cancel(e)
                    } finally {
                        handedOffDeferred.complete(Unit)
                    }
                    bgCancelLog.d { "BgCancel handed off" }
                    // If the request still produced a call, that call is cancelled too. A failed
                    // request yields null and is ignored.
                    runCatching { deferredCall.await() }.getOrNull()?.cancel(e)
                }
                // Only an already-cancelled caller waits, for at most 200 ms, before the exception
                // is rethrown.
                if (callerJob.isCancelled) awaitHandoff(handedOffDeferred)
                throw e
            }
            // A successful call is still cancelled later if the caller cancels while the response
            // is in use.
            call.cancelInBackgroundWhenCancelling(callerJob, scope)
            call
        }
    }

/**
 * Awaits hand-off completion with a timeout, performed on [NonCancellable].
 *
 * @param handedOffDeferred The [Deferred] to await.
 */
private suspend fun awaitHandoff(handedOffDeferred: Deferred<Unit>) {
    // Wait even if the caller is cancelled, but no longer than 200 ms.
    val didHandOff = withContext(NonCancellable) {
        withTimeoutOrNull(200) { handedOffDeferred.await() }
    }
    if (didHandOff == null) {
        bgCancelLog.w { "BgCancel wait timeout 200ms" }
    }
}

/**
 * Cancels the job of this [HttpClientCall] in the background once [callerJob] starts cancelling,
 * as long as the call's job has not completed.
 *
 * @param callerJob The job to be monitored.
 * @param scope The scope in which the cancellation is launched.
 */
@OptIn(InternalCoroutinesApi::class)
private fun HttpClientCall.cancelInBackgroundWhenCancelling(callerJob: Job, scope: CoroutineScope) {
    val responseJob = coroutineContext.job
    // A completed call job needs no watching.
    if (responseJob.isCompleted) return
    // Fires as soon as the caller starts cancelling, or at once if it already is.
    val handle = callerJob.invokeOnCompletion(
        onCancelling = true,
        invokeImmediately = true
    ) { cause ->
        if (cause != null) {
            scope.launch {
                // A cause that is not a CancellationException becomes null, so the job gets a
                // default cancellation cause.
                responseJob.cancel(cause as? CancellationException)
            }
        }
    }
    // When the call's job completes, unregister the handler so it doesn't leak.
    responseJob.invokeOnCompletion {
        handle.dispose()
    }
}
