/*
 * Sends filler requests at random intervals while it is started. start launches one loop in the
 * given scope that waits a random time, sends one request built from random path segments and
 * random padding, and repeats until cancelled; stop cancels that loop. start and stop are
 * synchronized on the engine, so the job field is never read and replaced by two callers at once.
 * A failed send is logged and the loop goes on, but cancellation still ends it.
 */
package com.yy.myuko.shared.data.decoy

import com.yy.myuko.core.platform.logger
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 诱饵请求的出口：把一条诱饵请求发出去，应答不看。 */
fun interface DecoyTransport {
    suspend fun send(request: DecoyRequest)
}

/** 一条诱饵请求：形如业务语义调用的路径，加上随机长度的填充。 */
class DecoyRequest(val path: String, val body: String)

/**
 * 诱饵流量：[start] 后在 [scope] 里按随机间隔经 [transport] 发出与业务调用同形的诱饵请求，
 * 让真实请求的节奏与大小不易从流量中辨认；[stop] 停下。单条失败只记日志，不影响后续。
 */
class DecoyTrafficEngine(
    private val transport: DecoyTransport,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val random: Random = Random.Default,
) {
    private var job: Job? = null

    /** 已在运行时不重复启动。 */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        // The job belongs to scope, so cancelling the scope also ends the loop.
        job = scope.launch {
            while (isActive) {
                // The upper bound of nextLong is exclusive, so waits fall in [30000, 120000) ms.
                delay(random.nextLong(MIN_INTERVAL_MS, MAX_INTERVAL_MS))
                sendOne()
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        // Clearing job lets a later start launch a fresh loop right away.
        job = null
    }

    private suspend fun sendOne() {
        try {
            transport.send(nextRequest())
        } catch (e: CancellationException) {
            // Rethrown so that stop or scope cancellation ends the loop instead of being logged as
            // a failed send.
            throw e
        } catch (t: Throwable) {
            log.d { "decoy request failed: ${t.message}" }
        }
    }

    private fun nextRequest(): DecoyRequest {
        // Two random 8-character segments under PATH_PREFIX, for example
        // /api/v1/app/client/ab12cd34/x9y8z7w6.
        val path = "$PATH_PREFIX/${randomToken(OP_TOKEN_LENGTH)}/${randomToken(OP_TOKEN_LENGTH)}"
        // Padding length is 32 to 511 characters, because the upper bound of nextInt is exclusive.
        val padding = randomToken(random.nextInt(MIN_PADDING, MAX_PADDING))
        // Padding uses only lowercase letters and digits, so it needs no escaping inside the JSON
        // string.
        return DecoyRequest(path = path, body = """{"ts":${clock()},"p":"$padding"}""")
    }

    private fun randomToken(length: Int): String =
        buildString(length) { repeat(length) { append(TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)]) } }

    private companion object {
        const val PATH_PREFIX = "/api/v1/app/client"
        const val TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
        const val OP_TOKEN_LENGTH = 8
        const val MIN_PADDING = 32
        const val MAX_PADDING = 512
        const val MIN_INTERVAL_MS = 30_000L
        const val MAX_INTERVAL_MS = 120_000L
        val log = logger("DecoyTraffic")
    }
}
