package com.yy.myuko.feature.videoplayer.player

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer

/**
 * Watches the read rate of each response body: a peer that keeps delivering below
 * [ReadRateGuard.MIN_BYTES_PER_SECOND] is marked slow and its read fails ([ReadRateSource]).
 */
internal class ReadRateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        val host = chain.request().url.host
        val peer = chain.connection()?.socket()?.inetAddress?.hostAddress
        val watched = ReadRateSource(ReadRateGuard(), host, peer, chain, body.source()).buffer()
        return response.newBuilder()
            .body(watched.asResponseBody(body.contentType(), body.contentLength()))
            .build()
    }

    companion object {
        val log: Logger = logger("ReadRateInterceptor")
    }
}

/**
 * The read rate of one body. Reads are summed over a window of [WINDOW_MS]; once a full window has
 * passed, a rate below [MIN_BYTES_PER_SECOND] trips the guard.
 */
internal class ReadRateGuard {
    private var windowMs = 0L
    private var windowBytes = 0L

    /** One read of [bytes] (-1 at the end) that took [elapsedMs]; true when the rate is too low. */
    fun onRead(elapsedMs: Long, bytes: Long): Boolean {
        if (bytes < 0L) return false
        windowMs += elapsedMs
        windowBytes += bytes
        if (windowMs < WINDOW_MS) return false
        val tripped = windowBytes * 1000L / windowMs < MIN_BYTES_PER_SECOND
        windowMs = 0L
        windowBytes = 0L
        return tripped
    }

    companion object {
        const val WINDOW_MS = 4_000L
        const val MIN_BYTES_PER_SECOND = 8_000L
    }
}
