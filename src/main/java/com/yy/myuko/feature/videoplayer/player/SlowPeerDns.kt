package com.yy.myuko.feature.videoplayer.player

import okhttp3.Dns
import java.net.InetAddress

/**
 * A [Dns] that moves the addresses recorded as slow for a host ([SlowPeers]) behind the others in the lookup result.
 */
internal final class SlowPeerDns(private val delegate: Dns) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = delegate.lookup(hostname)
        // Looked up on every resolve, so newly recorded slow peers apply to the next lookup.
        val slow = SlowPeers.slowIps(hostname)
        if (slow.isEmpty()) return addresses
        val ordered: List<InetAddress>
        // A single address has nothing to reorder.
        if (addresses.size < 2) {
            ordered = addresses
        } else {
            val fast = ArrayList<InetAddress>()
            val demoted = ArrayList<InetAddress>()
            for (address in addresses) {
                // Matching compares textual addresses, so slow entries must use the same
                // hostAddress form.
                if (slow.contains(address.hostAddress)) demoted.add(address) else fast.add(address)
            }
            // Both groups keep the delegate's order.
            ordered = fast + demoted
        }
        // Ordering only: every answer stays a candidate.
        slowPeerLog.i { slowPeerDnsNote(hostname, addresses.map { it.hostAddress.orEmpty() }, slow, ordered.map { it.hostAddress.orEmpty() }) }
        return ordered
    }
}
