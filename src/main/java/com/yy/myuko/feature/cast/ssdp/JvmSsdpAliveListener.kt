/*
 * Listens for SSDP multicast traffic on IPv4 and hands each received datagram out as a UTF-8
 * string. The constructor binds one socket and joins the group on every interface that passes
 * isEligibleForSsdp. It fails if no interface joins. messages() runs a blocking receive loop on
 * the IO dispatcher and feeds a callbackFlow. Once the collector stops, the socket is closed, so a
 * listener serves one collection. The shared closed flag lets the loop tell a shutdown from a real
 * read error.
 */
package com.yy.myuko.feature.cast.ssdp

import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

internal class JvmSsdpAliveListener(
    multicastAddress: String,
    port: Int,
) : SsdpMessageSource {
    /**
     * Created unbound so reuseAddress can be set before bind, which is when it takes effect.
     */
    private val socket = MulticastSocket(null)
    private val closed = AtomicBoolean(false)
    /**
     * Counts only successful joins, since a failure on one interface is logged and skipped; three
     * eligible interfaces with one failing leave 2, and construction continues.
     */
    private var joinedInterfaceCount = 0

    init {
        try {
            val address = InetAddress.getByName(multicastAddress)
            require(address is Inet4Address) { "SSDP multicast address must be IPv4" }

            socket.reuseAddress = true
            socket.bind(InetSocketAddress(port))

            val group = InetSocketAddress(address, port)
            val interfaces = NetworkInterface.getNetworkInterfaces()
                ?.asSequence()
                ?.filter { networkInterface -> isEligibleForSsdp(networkInterface) }
                ?: emptySequence()
            interfaces.forEach { networkInterface ->
                val joinResult = runCatching {
                    socket.joinGroup(group, networkInterface)
                }
                joinResult.onSuccess {
                    joinedInterfaceCount++
                }
                joinResult.onFailure { error ->
                    aliveListenerLogger.w {
                        "SSDP 组播入组失败: reason=${safeTypeName(error)}"
                    }
                }
            }

            if (joinedInterfaceCount <= 0) {
                throw IllegalStateException("No multicast-capable IPv4 network interface")
            }
        } catch (error: Throwable) {
            closeSocket()
            throw error
        }
    }

    override fun messages(): Flow<String> = callbackFlow {
        val receiveJob = launch(Dispatchers.IO) {
            // Large enough for any UDP datagram
            val buffer = ByteArray(65_535)
            while (!closed.get()) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (error: IOException) {
                    // Closing the socket interrupts a blocked receive
                    if (closed.get()) break
                    // An IOException while the socket is still open fails the receive job, which
                    // ends the flow with that error.
                    throw error
                }
                // Decoding to a String before the next receive reuses the shared buffer keeps each
                // emitted message intact.
                send(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
            }
            channel.close()
        }

        // The socket is closed before the job is cancelled because a blocked receive ignores
        // coroutine cancellation; closing makes it throw, and the loop then sees closed and exits.
        awaitClose {
            closeSocket()
            receiveJob.cancel()
        }
    }

    override fun close() {
        closeSocket()
    }

    private fun closeSocket() {
        // The flag is set before the socket closes, so the IOException that closing causes always
        // finds closed true; compareAndSet makes repeated or concurrent calls close only once.
        if (closed.compareAndSet(false, true)) {
            socket.close()
        }
    }
}
