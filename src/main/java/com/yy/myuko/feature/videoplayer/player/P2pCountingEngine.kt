package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.p2p.P2pChannelHandle
import com.garlenex.player.p2p.P2pEngineHandle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Traffic through the P2P channels of this process: bytes served from the channel, bytes put
 * from the origin, gets and misses. [onStats] runs every [STATS_EVERY_GETS] gets.
 */
internal class P2pDiagCounters(private val onStats: () -> Unit) {
    private val peerBytes = AtomicLong()
    private val upstreamBytes = AtomicLong()
    private val gets = AtomicLong()
    private val misses = AtomicLong()
    private val channels = CopyOnWriteArrayList<P2pChannelHandle>()

    fun noteChannel(channel: P2pChannelHandle) {
        channels += channel
    }

    fun noteGet(hit: ByteArray?) {
        if (hit != null) peerBytes.addAndGet(hit.size.toLong()) else misses.incrementAndGet()
        if (gets.incrementAndGet() % STATS_EVERY_GETS == 0L) runCatching(onStats)
    }

    fun notePut(bytes: Int) {
        upstreamBytes.addAndGet(bytes.toLong())
    }

    fun snapshot(): P2pTraffic =
        P2pTraffic(peerBytes = peerBytes.get(), upstreamBytes = upstreamBytes.get(), gets = gets.get(), misses = misses.get())

    /** Most peers any channel has; -1 when no channel can tell. */
    fun peerConns(): Int = channels.maxOfOrNull { runCatching { it.peerCount() }.getOrDefault(-1) } ?: -1

    private companion object {
        const val STATS_EVERY_GETS = 64L
    }
}

/**
 * Wraps [engine] so its channels count their traffic in [counters]. The engine is shut down once:
 * [claimShutdown] hands out the shutdown to the first caller only.
 */
internal class P2pCountingEngine(
    private val engine: P2pEngineHandle,
    private val counters: P2pDiagCounters,
) : P2pEngineHandle {
    private val shutdownClaimed = AtomicBoolean(false)

    override fun openChannel(channelId: String): P2pChannelHandle {
        val channel = engine.openChannel(channelId)
        counters.noteChannel(channel)
        return object : P2pChannelHandle by channel {
            override fun get(index: Int): ByteArray? = channel.get(index).also { counters.noteGet(it) }

            override fun put(index: Int, data: ByteArray) {
                channel.put(index, data)
                counters.notePut(data.size)
            }
        }
    }

    override fun shutdown() {
        claimShutdown()?.invoke()
    }

    /** The engine's shutdown for the first caller; null once claimed. */
    fun claimShutdown(): (() -> Unit)? =
        if (shutdownClaimed.compareAndSet(false, true)) engine::shutdown else null
}
