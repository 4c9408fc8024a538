/*
 * Builds the default collaborators for SSDP discovery: a platform network lock, a multicast alive
 * listener, a Ktor HTTP client, a selector on the IO dispatcher, a UDP search socket and a
 * time-boxed check of a known location URL. The socket and location check run on a SelectorManager
 * the caller passes in, such as the one createSelector returns.
 */
package com.yy.myuko.feature.cast.ssdp

import android.content.Context

import com.yy.myuko.feature.cast.castHttpEngine
import com.yy.myuko.feature.cast.compat.CastCompatSwitches

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.http.Url
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull

object DefaultSsdpDiscoveryDependencies : SsdpDiscoveryDependencies {
    override fun createNetworkLock(context: Context?): DiscoveryNetworkLock {
        return PlatformDiscoveryNetworkLock(context)
    }

    override fun createAliveListener(): SsdpMessageSource {
        // SSDP multicast group and port, or the `cast.ssdp.address` the search goes to; an address that is no group joins none.
        val address = System.getProperty(SSDP_ADDRESS_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() } ?: "239.255.255.250:1900"
        return createPlatformSsdpAliveListener(
            address.substringBeforeLast(':'),
            address.substringAfterLast(':').toInt()
        )
    }

    override fun createHttpClient(): HttpClient {
        return HttpClient(castHttpEngine) {
            // The switch is read once, when the client is built.
            val descriptionRetry = CastCompatSwitches.current.descriptionRetry
            install(HttpTimeout) {
                // With retry on, the limits are 3 s to connect and 6 s per request and socket;
                // with it off, 2 s and 3 s.
                connectTimeoutMillis = if (descriptionRetry) 3_000L else 2_000L
                requestTimeoutMillis = if (descriptionRetry) 6_000L else 3_000L
                socketTimeoutMillis = if (descriptionRetry) 6_000L else 3_000L
            }
            install(UserAgent) {
                agent = "UPnPCast/1.0"
            }
        }
    }

    override fun createSelector(): SelectorManager {
        return SelectorManager(Dispatchers.IO)
    }

    override suspend fun bindSearchTransport(selectorManager: SelectorManager): SsdpSearchTransport {
        val datagramSocket = aSocket(selectorManager)
            .udp()
            .bind {
                reuseAddress = true
            }
        return KtorSsdpSearchTransport(
            socket = datagramSocket
        )
    }

    override suspend fun isKnownLocationReachable(
        selectorManager: SelectorManager,
        locationUrl: String
    ): Boolean {
        // An unparsable URL returns false before any network work.
        val url = runCatching { Url(locationUrl) }.getOrNull() ?: return false
        // A check still running after 1.5 s is cancelled and counts as unreachable.
        return withTimeoutOrNull(1_500L) {
            checkKnownLocation(
                selectorManager = selectorManager,
                url = url
            )
        } ?: false
    }
}
