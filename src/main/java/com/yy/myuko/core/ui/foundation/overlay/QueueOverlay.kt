package com.yy.myuko.core.ui.foundation.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * An overlay that answers requests one at a time: [request] queues an event, the overlay draws the
 * oldest one in [Overlay], and its completion (or [timeoutResult] after [timeoutMs]) is the
 * request's result.
 */
abstract class QueueOverlay<E : Any, R> : OverlayProvider {
    private class Pending<E, R>(val event: E, val result: CompletableDeferred<R>)

    private val queue = MutableStateFlow<List<Pending<E, R>>>(emptyList())

    /** The result of a request that is not answered within [timeoutMs]. */
    abstract val timeoutResult: R

    open val timeoutMs: Long = 60_000L

    @Composable
    abstract fun Overlay(event: E, onComplete: (R) -> Unit)

    open suspend fun request(request: E): R {
        val pending = Pending<E, R>(request, CompletableDeferred())
        queue.update { it + pending }
        try {
            return withTimeoutOrNull(timeoutMs) { pending.result.await() } ?: timeoutResult
        } finally {
            queue.update { it - pending }
        }
    }

    @Composable
    override fun Content() {
        val head = queue.collectAsState().value.firstOrNull()
        GlobalOverlayPresenceEffect(present = head != null)
        if (head != null) {
            // Requests still waiting when the host leaves composition get the timeout result.
            DisposableEffect(head) { onDispose { head.result.complete(timeoutResult) } }
            Overlay(head.event) { result -> head.result.complete(result) }
        }
    }
}
