/*
 * Holds cumulative P2P counters for bytes, gets and misses; subtracting an earlier snapshot gives
 * the change in between.
 */
package com.yy.myuko.feature.videoplayer.player

/** P2P 看板指标（累计总量 + 差分视图 [minus]）。 */
data class P2pTraffic(
    val peerBytes: Long = 0L,
    val localBytes: Long = 0L,
    val upstreamBytes: Long = 0L,
    val gets: Long = 0L,
    val misses: Long = 0L,
) {
    /**
     * The subtraction is per field with no clamping, so peerBytes 500 minus 200 gives 300, and a
     * larger earlier value gives a negative count.
     */
    operator fun minus(other: P2pTraffic) = P2pTraffic(
        peerBytes - other.peerBytes,
        localBytes - other.localBytes,
        upstreamBytes - other.upstreamBytes,
        gets - other.gets,
        misses - other.misses,
    )
}
