package com.yy.myuko.component.sentry

import io.sentry.Hint
import io.sentry.SentryEnvelope
import io.sentry.SentryOptions
import io.sentry.hints.DiskFlushNotification
import io.sentry.hints.Retryable
import io.sentry.hints.SubmissionResult
import io.sentry.transport.ITransport
import io.sentry.transport.RateLimiter
import io.sentry.util.HintUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * ITransport that serializes every envelope and hands it to DiagEnvelopeDelivery on a single
 * background daemon thread.
 */
class DiagSentryTransport(
    private val options: SentryOptions,
    private val delivery: DiagEnvelopeDelivery,
) : ITransport {

    /**
     * One daemon thread delivers envelopes in submission order and never keeps the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "diag-sentry").apply { isDaemon = true }
    }

    private val rateLimiter = RateLimiter(options)

    override fun getRateLimiter(): RateLimiter = rateLimiter

    fun drainOutboxAsync() {
        // Any failure, including rejection after close, is swallowed, so draining is best effort.
        runCatching { executor.execute { runCatching { delivery.drainOutbox() } } }
    }

    /** Waits, up to the timeout, until the tasks queued before this call have run. */
    override fun flush(timeoutMillis: Long) {
        // A no-op task queued behind pending work; on timeout or rejection flush just returns.
        runCatching { executor.submit(Runnable {}).get(timeoutMillis, TimeUnit.MILLISECONDS) }
    }

    val lastDeliveredVia: String?
        get() = delivery.lastDeliveredVia

    override fun send(envelope: SentryEnvelope, hint: Hint) {
        val sentryHint = HintUtils.getSentrySdkHint(hint)
        executor.execute {
            // Terminal on both outcomes: a failed delivery counts as dropped and is never retried
            // by the SDK.
            val result = runCatching {
                val out = ByteArrayOutputStream()
                options.serializer.serialize(envelope, out)
                delivery.deliver(out.toByteArray())
            }.getOrDefault(DiagDeliveryResult.DROPPED)
            (sentryHint as? SubmissionResult)?.setResult(result == DiagDeliveryResult.SENT)
            (sentryHint as? Retryable)?.setRetry(false)
            // The envelope has been handled (delivered or dropped): mark it flushed.
            (sentryHint as? DiskFlushNotification)?.markFlushed()
        }
    }

    override fun close() {
        close(false)
    }

    override fun close(isRestarting: Boolean) {
        executor.shutdown()
        // When restarting, do not wait; otherwise wait up to 2000 ms for queued deliveries.
        runCatching { executor.awaitTermination(if (isRestarting) 0L else 2000L, TimeUnit.MILLISECONDS) }
    }

    /**
     * Reports healthy regardless of delivery outcomes, since failures are recorded as drops.
     */
    override fun isHealthy(): Boolean = true
}
