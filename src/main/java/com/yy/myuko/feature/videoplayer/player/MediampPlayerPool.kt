package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import org.openani.mediamp.MediampPlayer

/**
 * Players kept per episode tag ("number:name"; the orchestrator passes the same tag as an [EpisodeTag]), with the [Playable] each has loaded, plus one standby player that a
 * quality switch prepares beside the active one. Players are made by [createPlayer] on first
 * acquire and closed when released.
 */
class MediampPlayerPool(private val createPlayer: () -> MediampPlayer) {
    private val players = LinkedHashMap<String, MediampPlayer>()
    private val loaded = HashMap<String, Playable>()
    private var standbyTag: String? = null
    private var standby: MediampPlayer? = null

    @Synchronized
    fun acquire(tag: String): MediampPlayer = players.getOrPut(tag) { createPlayer() }

    @Synchronized
    fun peek(tag: String): MediampPlayer? = players[tag]

    operator fun get(tag: String): MediampPlayer? = peek(tag)

    @Synchronized
    operator fun contains(tag: String): Boolean = tag in players

    @Synchronized
    fun getLoadedPlayable(tag: String): Playable? = loaded[tag]

    @Synchronized
    fun setLoadedPlayable(tag: String, playable: Playable) {
        loaded[tag] = playable
    }

    @Synchronized
    fun clearLoadedPlayable(tag: String) {
        loaded.remove(tag)
    }

    @Synchronized
    fun pauseAllExcept(tag: String) {
        players.forEach { (t, p) -> if (t != tag) p.pause() }
    }

    /** Stops the players of every tag outside [keep] (they stay pooled) and returns those tags. */
    @Synchronized
    fun stopAllExcept(keep: Set<String>, stop: MediampPlayer.() -> Unit = { stopPlayback() }): List<String> {
        val stopped = players.keys.filter { it !in keep }
        stopped.forEach { tag ->
            players[tag]?.stop()
            loaded.remove(tag)
        }
        return stopped
    }

    /** Closes and drops every player but [tag]'s. */
    @Synchronized
    fun releaseAllExcept(tag: String) {
        players.keys.filter { it != tag }.forEach { release(it) }
    }

    @Synchronized
    fun releaseAll() {
        players.keys.toList().forEach { release(it) }
        releaseStandby()
    }

    private fun release(tag: String) {
        players.remove(tag)?.let { runCatching { it.close() } }
        loaded.remove(tag)
    }

    /** A fresh standby player for [tag]; one held before is closed. */
    @Synchronized
    fun acquireStandby(tag: String): MediampPlayer {
        releaseStandby()
        return createPlayer().also {
            standbyTag = tag
            standby = it
        }
    }

    @Synchronized
    fun peekStandby(tag: String): MediampPlayer? = standby?.takeIf { standbyTag == tag }

    @Synchronized
    fun releaseStandby() {
        standby?.let { runCatching { it.close() } }
        standby = null
        standbyTag = null
    }

    /** Records what the standby of [tag] loads; false when no standby is held for [tag]. */
    @Synchronized
    fun setStandbyPlayable(tag: String, playable: Playable): Boolean {
        if (standby == null || standbyTag != tag) return false
        standbyPlayable = playable
        return true
    }

    private var standbyPlayable: Playable? = null

    fun acquire(tag: EpisodeTag): MediampPlayer = acquire(tag.value)

    fun peek(tag: EpisodeTag): MediampPlayer? = peek(tag.value)

    fun getLoadedPlayable(tag: EpisodeTag): Playable? = getLoadedPlayable(tag.value)

    operator fun contains(tag: EpisodeTag): Boolean = contains(tag.value)

    fun setLoadedPlayable(tag: EpisodeTag, playable: Playable) = setLoadedPlayable(tag.value, playable)

    fun clearLoadedPlayable(tag: EpisodeTag) = clearLoadedPlayable(tag.value)
}
