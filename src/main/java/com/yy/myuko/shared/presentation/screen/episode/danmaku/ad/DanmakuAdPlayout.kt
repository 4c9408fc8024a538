package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

/** How long after its time an ad may still start (a seek past it drops it). */
private const val AD_DUE_WINDOW_MS = 10_000L

/**
 * Which ad of the episode runs next: each ad once, when the playhead reaches its time, and only
 * while the runner is free.
 */
class DanmakuAdPlayout {
    private var ads: List<AdDanmaku> = emptyList()
    private val shown = HashSet<String>()

    /** Starts over with [episode]'s ads, none shown yet. */
    fun reset(episode: DanmakuAdEpisode) {
        ads = episode.ads
        shown.clear()
    }

    /**
     * The ad to start at [posMs], or null. While [busy] (an ad runs, or playback is paused) none is
     * handed out; a due ad waits for the next free tick within its window.
     */
    fun tick(posMs: Long, nowMs: Long, playing: Boolean, busy: Boolean): AdDanmaku? {
        if (busy || !playing) return null
        val due = ads.firstOrNull { it.adId !in shown && posMs >= it.timeMs && posMs - it.timeMs < AD_DUE_WINDOW_MS }
            ?: return null
        shown += due.adId
        return due
    }
}
