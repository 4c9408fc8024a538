package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import org.tallator.mediamp.MediampPlayer

/**
 * Players kept per episode tag, with the [Playable] each has loaded, plus one standby player that a
 * quality switch prepares beside the active one. Players are made by [createPlayer] on first
 * acquire and closed when released.
 */
class MediampPlayerPool(private val createPlayer: () -> MediampPlayer) {
    private val players = LinkedHashMap<EpisodeTag, MediampPlayer>()
    private val loaded = HashMap<EpisodeTag, Playable>()
    private var standbyTag: EpisodeTag? = null
    private var standby: MediampPlayer? = null

    @Synchronized
    fun acquire(tag: EpisodeTag): MediampPlayer = players.getOrPut(tag) { createPlayer() }

    @Synchronized
    fun peek(tag: EpisodeTag): MediampPlayer? = players[tag]

    operator fun get(tag: EpisodeTag): MediampPlayer? = peek(tag)

    @Synchronized
    operator fun contains(tag: EpisodeTag): Boolean = tag in players

    @Synchronized
    fun getLoadedPlayable(tag: EpisodeTag): Playable? = loaded[tag]

    @Synchronized
    fun setLoadedPlayable(tag: EpisodeTag, playable: Playable) {
        loaded[tag] = playable
    }

    @Synchronized
    fun clearLoadedPlayable(tag: EpisodeTag) {
        loaded.remove(tag)
    }

    @Synchronized
    fun pauseAllExcept(tag: EpisodeTag) {
        players.forEach { (t, p) -> if (t != tag) p.pause() }
    }

    /** Stops the players of every tag outside [keep] (they stay pooled) and returns those tags. */
    @Synchronized
    fun stopAllExcept(keep: Set<EpisodeTag>, stop: MediampPlayer.() -> Unit = { stopPlayback() }): List<EpisodeTag> {
        val stopped = players.keys.filter { it !in keep }
        stopped.forEach { tag ->
            players[tag]?.stop()
            loaded.remove(tag)
        }
        return stopped
    }

    /** Closes and drops every player but [tag]'s. */
    @Synchronized
    fun releaseAllExcept(tag: EpisodeTag) {
        players.keys.filter { it != tag }.forEach { release(it) }
    }

    @Synchronized
    fun releaseAll() {
        players.keys.toList().forEach { release(it) }
        releaseStandby()
    }

    private fun release(tag: EpisodeTag) {
        players.remove(tag)?.let { runCatching { it.close() } }
        loaded.remove(tag)
    }

    /** A fresh standby player for [tag]; one held before is closed. */
    @Synchronized
    fun acquireStandby(tag: EpisodeTag): MediampPlayer {
        releaseStandby()
        return createPlayer().also {
            standbyTag = tag
            standby = it
        }
    }

    @Synchronized
    fun peekStandby(tag: EpisodeTag): MediampPlayer? = standby?.takeIf { standbyTag == tag }

    @Synchronized
    fun releaseStandby() {
        standby?.let { runCatching { it.close() } }
        standby = null
        standbyTag = null
    }

    /** Records what the standby of [tag] loads; false when no standby is held for [tag]. */
    @Synchronized
    fun setStandbyPlayable(tag: EpisodeTag, playable: Playable): Boolean {
        if (standby == null || standbyTag != tag) return false
        standbyPlayable = playable
        return true
    }

    private var standbyPlayable: Playable? = null
}
