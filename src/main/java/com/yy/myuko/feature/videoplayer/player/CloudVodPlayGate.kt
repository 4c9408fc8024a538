package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Whether a resolved option may play through the cloud VOD gateway: the route must be enabled, its
 * gateway host allowed, and its video id must not have failed before in this process.
 */
object CloudVodPlayGate {
    @Volatile
    var playEnabled: Boolean = false

    @Volatile
    var allowedGatewayHosts: Set<String> = emptySet()

    private val failed = ConcurrentHashMap.newKeySet<String>()

    fun hasFailed(videoId: String): Boolean = videoId in failed

    /** Later resolves of [videoId] take the remote fallback instead. */
    fun markFailed(videoId: String) {
        failed += videoId
    }
}
