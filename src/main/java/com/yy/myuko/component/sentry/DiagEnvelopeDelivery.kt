package com.yy.myuko.component.sentry

import java.net.HttpURLConnection
import java.net.URL

/** Outcome of handing one envelope to [DiagEnvelopeDelivery]. */
enum class DiagDeliveryResult {
    /** An endpoint accepted it. */
    SENT,

    /** Every endpoint failed; kept in the outbox for a later drain. */
    SPILLED,

    /** Every endpoint failed and the outbox would not take it. */
    DROPPED,
}

/**
 * Posts an envelope to each endpoint in turn until one accepts it; when none does, the envelope
 * spills to the [outbox]. [drainOutbox] retries the stored ones, oldest first, until one fails.
 */
class DiagEnvelopeDelivery internal constructor(
    private val endpoints: List<DiagEndpoint>,
    private val outbox: DiagOutbox,
    private val deliver: (DiagEndpoint, ByteArray) -> Boolean,
) {
    /** Name of the endpoint that last accepted an envelope. */
    @Volatile
    var lastDeliveredVia: String? = null
        private set

    private fun post(body: ByteArray): Boolean {
        for (endpoint in endpoints) {
            if (runCatching { deliver(endpoint, body) }.getOrDefault(false)) {
                lastDeliveredVia = endpoint.name
                return true
            }
        }
        return false
    }

    fun deliver(body: ByteArray): DiagDeliveryResult = when {
        post(body) -> DiagDeliveryResult.SENT
        outbox.store(body) -> DiagDeliveryResult.SPILLED
        else -> DiagDeliveryResult.DROPPED
    }

    fun drainOutbox() {
        for (file in outbox.pending()) {
            val body = runCatching { file.readBytes() }.getOrNull()
            if (body == null) {
                outbox.remove(file)
                continue
            }
            if (!post(body)) return
            outbox.remove(file)
        }
    }
}

/** POSTs one envelope to [endpoint]; true on a 2xx answer. */
internal fun postEnvelope(endpoint: DiagEndpoint, body: ByteArray, clientName: String): Boolean {
    val connection = URL(endpoint.envelopeUrl).openConnection() as HttpURLConnection
    return try {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Content-Type", "application/x-sentry-envelope")
        connection.setRequestProperty("X-Sentry-Auth", endpoint.authHeader(clientName))
        connection.outputStream.use { it.write(body) }
        connection.responseCode in 200..299
    } finally {
        connection.disconnect()
    }
}

/** Wall-clock now, in epoch milliseconds. */
internal fun nowEpochMs(): Long = System.currentTimeMillis()
