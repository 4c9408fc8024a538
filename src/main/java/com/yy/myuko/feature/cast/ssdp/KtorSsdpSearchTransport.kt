/*
 * Sends SSDP M-SEARCH requests over a Ktor datagram socket and streams every reply as UTF-8 text.
 * Sending and receiving share the socket passed in, which close() closes only if it is still open.
 */
package com.yy.myuko.feature.cast.ssdp

import io.ktor.network.sockets.BoundDatagramSocket
import io.ktor.network.sockets.Datagram
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.isClosed
import io.ktor.utils.io.core.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.io.Buffer

internal class KtorSsdpSearchTransport(
    private val socket: BoundDatagramSocket,
    /** Where M-SEARCH goes (host:port): the SSDP group, or the `cast.ssdp.address` system property when set. */
    private val searchAddress: String = System.getProperty(SSDP_ADDRESS_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: "239.255.255.250:1900",
) : SsdpSearchTransport {
    /**
     * Reads socket.incoming until that channel closes, so the flow ends when the socket does.
     */
    override fun messages(): Flow<String> = flow {
        for (datagram in socket.incoming) {
            emit(datagram.packet.readText(Charsets.UTF_8))
        }
    }

    override suspend fun sendSearchRequest(searchTarget: String, maxWaitSeconds: Int) {
        // Lines end in CRLF and an empty line ends the headers; searchTarget "ssdp:all" with
        // maxWaitSeconds 3 gives "MX: 3" and "ST: ssdp:all".
        val message = buildString {
            append("M-SEARCH * HTTP/1.1\r\n")
            append("HOST: $searchAddress\r\n")
            append("MAN: \"ssdp:discover\"\r\n")
            append("MX: ")
            append(maxWaitSeconds)
            append("\r\n")
            append("ST: ")
            append(searchTarget)
            append("\r\n")
            append("\r\n")
        }.encodeToByteArray()
        val target = InetSocketAddress(searchAddress.substringBeforeLast(':'), searchAddress.substringAfterLast(':').toInt())
        try {
            val buffer = Buffer()
            buffer.write(message, 0, message.size)
            socket.send(Datagram(buffer, target))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            discoveryLogger.w {
                "M-SEARCH 发送失败: stage=send, reason=${safeTypeName(error)}"
            }
        }
    }

    override fun close() {
        if (!socket.isClosed) {
            socket.close()
        }
    }
}

/** System property that points the SSDP search at another host:port, e.g. `127.0.0.1:1901` for a TV on this machine. */
internal const val SSDP_ADDRESS_PROPERTY = "cast.ssdp.address"
