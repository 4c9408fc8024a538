package com.yy.myuko.feature.cast.ssdp

import android.content.Context
import io.ktor.client.HttpClient
import io.ktor.http.Url
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow

/** What discovery creates: lock, sockets, listener and HTTP client (replaced in tests). */
interface SsdpDiscoveryDependencies {
    fun createNetworkLock(context: Context?): DiscoveryNetworkLock
    fun createAliveListener(): SsdpMessageSource
    fun createHttpClient(): HttpClient
    fun createSelector(): SelectorManager
    suspend fun bindSearchTransport(selectorManager: SelectorManager): SsdpSearchTransport
    suspend fun isKnownLocationReachable(selectorManager: SelectorManager, locationUrl: String): Boolean
}

interface DiscoveryNetworkLock {
    fun acquire(): Boolean
    fun release()
}

/** The multicast lock of the platform. */
internal class PlatformDiscoveryNetworkLock(context: Context?) : DiscoveryNetworkLock {
    private val lock = SsdpNetworkLock(context)
    override fun acquire(): Boolean = lock.acquire()
    override fun release() = lock.release()
}

/** A stream of raw SSDP messages (NOTIFY). */
interface SsdpMessageSource {
    fun messages(): Flow<String>
    fun close()
}

/** Sends M-SEARCH requests and streams the replies. */
interface SsdpSearchTransport : SsdpMessageSource {
    suspend fun sendSearchRequest(searchTarget: String, mx: Int)
}

internal sealed interface ActiveTransportState {
    data class Bound(val transport: SsdpSearchTransport) : ActiveTransportState
    data object Interrupted : ActiveTransportState
    data object Closed : ActiveTransportState
}

/** A plain TCP connect to the location's host and port. */
internal suspend fun checkKnownLocation(selectorManager: SelectorManager, url: Url): Boolean =
    try {
        aSocket(selectorManager).tcp().connect(url.host, url.port).close()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
