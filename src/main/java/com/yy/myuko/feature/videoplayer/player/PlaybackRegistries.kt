package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import org.openani.mediamp.MediampPlayer

/**
 * Which source URIs are UHD qualities, their quality rank, and whether a lower quality exists
 * for them; the player reads it when it opens a URI.
 */
object UhdSourceRegistry {
    private class Entry(val isUhd: Boolean, val rank: Int)

    private val entries = ConcurrentHashMap<String, Entry>()
    private val noLowerQuality = ConcurrentHashMap.newKeySet<String>()

    fun mark(key: String, isUhd: Boolean, rank: Int) {
        if (key.isBlank()) return
        entries[key] = Entry(isUhd, rank)
    }

    fun markNoLowerQuality(key: String, noLower: Boolean) {
        if (key.isBlank()) return
        if (noLower) noLowerQuality.add(key) else noLowerQuality.remove(key)
    }

    fun isUhd(uri: String): Boolean = entries[uri]?.isUhd == true

    /** The rank of a UHD [uri]; null for a URI not marked UHD. */
    fun rankOf(uri: String): Int? = entries[uri]?.takeIf { it.isUhd }?.rank

    fun hasNoLowerQuality(uri: String): Boolean = uri in noLowerQuality
}

/** The p2p room of each source URL (its p2p key); the player joins it when it plays the URL. */
object P2pRoomRegistry {
    private val rooms = ConcurrentHashMap<String, String>()

    /** A null or blank [p2pKey] takes the URL out of any room. */
    fun mark(url: String, p2pKey: String?) {
        if (url.isBlank()) return
        if (p2pKey.isNullOrBlank()) rooms.remove(url) else rooms[url] = p2pKey
    }

    fun roomIdFor(url: String): String? = rooms[url]
}

/** Fetches cloud-VOD tickets for the player. */
interface CloudVodTicketSource {
    suspend fun fetchTicket(context: CloudVodTicketContext): CloudVodTicketData
}

/**
 * Switches of the cloud-VOD route: whether it is on, which gateways it may use, the ticket source,
 * and the videos that failed on it in this process (those play from their fallback URL).
 */
object CloudVodPlayGate {
    @Volatile
    var playEnabled: Boolean = false

    @Volatile
    var castEnabled: Boolean = false

    @Volatile
    var allowedGatewayHosts: Set<String> = emptySet()

    @Volatile
    var ticketSource: CloudVodTicketSource? = null

    private val failed = ConcurrentHashMap.newKeySet<String>()

    fun markFailed(videoId: String) {
        failed.add(videoId)
    }

    fun hasFailed(videoId: String): Boolean = videoId in failed
}

/** A key that stays the same for the same media, whatever its headers or tickets. */
fun Playable.getStableKey(): String = when (this) {
    is Playable.Remote -> "remote:$url"
    is Playable.Local -> "local:$partId:$fsPath"
    is Playable.LocalHls -> "localhls:$partId:$playlistPath"
    is Playable.CloudVod -> "cloudvod:$gatewayHost/$videoId"
}

/** The remote source the playable plays from: itself when remote, a cloud VOD's fallback URL; else null. */
fun remoteOrFallback(playable: Playable?): Playable.Remote? = when (playable) {
    is Playable.Remote -> playable
    is Playable.CloudVod -> playable.fallbackUrl.takeIf { it.isNotBlank() }?.let { Playable.Remote(it, playable.fallbackHeaders) }
    else -> null
}

/** A stall in which only audio kept playing, as the player's diagnostic message names it. */
fun isAudioOnlyStall(message: String?): Boolean = message?.contains("audio_only_stall") == true

/** Players whose direct output surface was set, so a covering frame can be dropped. */
object DirectFaceAttachSignal {
    private val attached = java.util.Collections.newSetFromMap(java.util.WeakHashMap<MediampPlayer, Boolean>())

    @Synchronized
    fun onDirectSurfaceSet(player: MediampPlayer) {
        attached.add(player)
    }

    @Synchronized
    fun isAttached(player: MediampPlayer): Boolean = player in attached

    @Synchronized
    fun clear(player: MediampPlayer) {
        attached.remove(player)
    }
}

/**
 * Holds a player's last frame over a reopen: [snapshot] marks it when the player stops, and
 * [expireEpisodeSwitchAway] drops the hold after a switch away unless the player is active again.
 */
object ReopenFrameHold {
    private val holds = ConcurrentHashMap<MediampPlayer, String>()

    fun snapshot(player: MediampPlayer, reason: String) {
        holds[player] = reason
    }

    fun isHeld(player: MediampPlayer): Boolean = holds.containsKey(player)

    fun release(player: MediampPlayer) {
        holds.remove(player)
    }

    suspend fun expireEpisodeSwitchAway(player: MediampPlayer, afterMs: Long, stillActive: () -> Boolean) {
        delay(afterMs)
        if (!stillActive()) release(player)
    }
}

/** Builds a player; a kernel left half-made by a failure in [block] is released before the error goes on. */
fun <T> releaseGarlenexKernelOnConstructionFailure(block: () -> T): T =
    KernelConstructionGuard.releaseOnFailure(block = block)
