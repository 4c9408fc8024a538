package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.danmaku.ui.DanmakuHostState
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost

/**
 * The danmaku render hosts of one episode screen, one per episode tag. A host asked for before it
 * may render is a [DeferredDanmakuHost]; [promote] swaps in the real host and replays what the
 * placeholder buffered. [retainForEpisode] releases the hosts no longer wanted.
 */
class EpisodeDanmakuHostPool(
    private val createHost: () -> DanmakuRenderHost = { DanmakuHostState() },
) {
    private val hosts = LinkedHashMap<String, DanmakuRenderHost>()

    /** The host of [episodeTag]: the real one, or a placeholder while [deferred]. */
    @Synchronized
    fun hostFor(episodeTag: String, deferred: Boolean = false): DanmakuRenderHost =
        hosts.getOrPut(episodeTag) { if (deferred) DeferredDanmakuHost(episodeTag) else createHost() }

    /** Replaces the placeholder of [episodeTag] by a real host and replays its buffered ops into it. */
    suspend fun promote(episodeTag: String): DanmakuRenderHost {
        val (placeholder, host) = synchronized(this) {
            val current = hosts[episodeTag]
            if (current != null && current !is DeferredDanmakuHost) return current
            val real = createHost()
            hosts[episodeTag] = real
            current to real
        }
        placeholder?.replayTo(host)
        return host
    }

    /** Keeps the hosts of [episodeTag] and [candidates]; releases the others. */
    fun retainForEpisode(episodeTag: String, candidates: Collection<String>) {
        val dropped = synchronized(this) {
            val keep = candidates.toSet() + episodeTag
            val gone = hosts.filterKeys { it !in keep }
            gone.keys.forEach { hosts.remove(it) }
            gone
        }
        dropped.values.forEach { it.release() }
        if (dropped.isNotEmpty()) log.i { "dm_host_pool retain tag=$episodeTag released=${dropped.keys}" }
    }

    /** Releases every host. */
    fun releaseAll() {
        val all = synchronized(this) { hosts.values.toList().also { hosts.clear() } }
        all.forEach { it.release() }
    }

    companion object {
        private val log = logger("EpisodeDanmakuHostPool")

        /** Whether [host] is a placeholder that renders nothing yet. */
        fun isDeferredPlaceholder(host: DanmakuRenderHost): Boolean = host is DeferredDanmakuHost
    }
}
