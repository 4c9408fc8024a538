/*
 * Carries RDIC requests and responses as keyed, sealed frames over a local socket. send serialises
 * the event into a JSON semantic request, seals it and writes it. receive reads one frame and
 * decodes it into a CompleteEvent. Any failure before the write becomes RdicLinkNotSentException,
 * so callers can tell that no bytes left.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import android.net.LocalSocket
import com.yy.myuko.component.ktor.addressing.readFrame
import com.yy.myuko.component.ktor.addressing.sealFrame
import java.io.DataInputStream
import java.io.IOException

/**
 * RDIC link over a local (Unix domain) socket: requests are sealed into
 * encrypted frames with [key], responses are read back and decoded.
 */
internal class LocalSocketRdicLink(
    private val socket: LocalSocket,
    private val key: ByteArray,
) : RdicLink {
    /**
     * Volatile so that a close() on another thread is seen by the next send().
     */
    @Volatile
    private var closed = false
    override val endpoint: String = "uds"
    private val out = socket.outputStream
    private val input = DataInputStream(socket.inputStream)

    override fun close() {
        // The flag is set before the shutdowns so later sends fail fast, and each shutdown is
        // wrapped on its own so one failure doesn't skip the rest.
        closed = true
        runCatching { socket.shutdownInput() }
        runCatching { socket.shutdownOutput() }
        runCatching { socket.close() }
    }

    override suspend fun send(event: InvokeEvent) {
        if (closed) throw RdicLinkNotSentException("rdic link closed before write")
        val bytes = try {
            rdicFrameJson.encodeToString(
                FrameSemanticRequest.serializer(),
                semanticRequestFrame(
                    event.token,
                    event.op,
                    event.params,
                    event.adSignature,
                    event.authorization,
                    event.route,
                )
            ).encodeToByteArray().let { sealFrame(key, 3, it) }
        } catch (t: Throwable) {
            throw RdicLinkNotSentException("rdic frame build failed before write: ${t::class.simpleName}: ${t.message}")
        }
        out.write(bytes)
        out.flush()
    }

    override suspend fun receive(): CompleteEvent {
        // readFrame returns null on end of stream or a bad frame, which is turned into an
        // IOException here.
        val plain = readFrame(key, input) ?: throw IOException("rdic frame eof/bad")
        return rdicFrameJson.decodeFromString(FrameSemanticResponse.serializer(), plain.decodeToString())
            .toCompleteEventDecoded()
    }
}
