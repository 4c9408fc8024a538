package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AdTaskRewardRunner(
    private val isOnline: StateFlow<Boolean>?,
) {

    private var networkRetryJob: Job? = null
    private var preloadScope: CoroutineScope? = null
    private var preparedPaused = false
    private val preparedLock = Any()

    // ── 预加载 ──

    private fun restartPreload(code: String) {
        val preparedPaused = synchronized(preparedLock) { this.preparedPaused }
        if (!preparedPaused) {
            val preloadScope = this.preloadScope
            if (preloadScope != null) {
                startPreload(preloadScope, code)
            }
        }
    }

    private fun schedulePreloadRetry(
        scope: CoroutineScope,
        serial: Long,
        attempt: Int,
        delayMs: Long,
        deadlineMs: Long?,
    ) {
        scope.launch {
            delay(delayMs)
            // Only an explicit offline value defers; a null flow counts as online.
            if (isOnline?.value == false) {
                schedulePreloadRetryOnNetwork(scope, serial, attempt, delayMs)
                return@launch
            }
            retryPreload(scope, attempt, deadlineMs, serial)
        }
    }

    // Waits for connectivity before retrying. Any earlier waiting job is cancelled,
    // and nothing is started while the prepared ad is paused.
    private fun schedulePreloadRetryOnNetwork(
        scope: CoroutineScope,
        serial: Long,
        attempt: Int,
        delayMs: Long,
    ) {
        // Without a connectivity flow, no waiting retry is scheduled.
        val isOnline = this.isOnline ?: return
        // Created lazily so it cannot run before it is recorded under the lock; when paused it is
        // cancelled without ever starting.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            isOnline.first { it }
            // The deadline is dropped to null, so a retry after reconnecting has no deadline.
            schedulePreloadRetry(scope, serial, attempt, delayMs, null)
        }
        val preparedPaused: Boolean
        synchronized(preparedLock) {
            // The earlier waiting job is cancelled even when paused, so at most one waiting job
            // exists.
            networkRetryJob?.cancel()
            preparedPaused = this.preparedPaused
            networkRetryJob = if (preparedPaused) null else job
        }
        if (!preparedPaused) {
            job.start()
            return
        }
        job.cancel()
    }

    private suspend fun settleClaim(
        scope: ProducerScope<AdTaskOutcome>,
        code: AdTaskCode,
        watchToken: String,
        timedOut: Boolean,
        timeoutToken: String,
    ) {
        if (code == AdTaskCode.DailySignDouble) {
            scope.send(if (timedOut) AdTaskOutcome.TimedOut(timeoutToken) else AdTaskOutcome.Granted(null))
            return
        }
        // These codes return the watch token instead of completing the claim here.
        if (code in AdTaskCode.nonceToCallerCodes) {
            scope.send(AdTaskOutcome.Watched(watchToken))
            return
        }
        complete(scope, code, watchToken, timeoutToken)
    }
}
