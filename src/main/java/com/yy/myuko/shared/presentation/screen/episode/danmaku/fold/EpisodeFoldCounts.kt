package com.yy.myuko.shared.presentation.screen.episode.danmaku.fold

import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost

/**
 * The fold totals (danmaku id → how many were folded into it) of the hosts on screen, for the
 * fold marks and the "+1" router; the latest registration of a host wins.
 */
object EpisodeFoldCounts {
    private val byHost = LinkedHashMap<DanmakuRenderHost, Map<String, Int>>()

    @Synchronized
    fun register(host: DanmakuRenderHost, counts: Map<String, Int>) {
        byHost.remove(host)
        byHost[host] = counts
    }

    /** Drops [host]'s totals, unless a newer registration replaced [counts] meanwhile. */
    @Synchronized
    fun release(host: DanmakuRenderHost, counts: Map<String, Int>) {
        if (byHost[host] === counts) byHost.remove(host)
    }

    /** The fold total of danmaku [id], newest host first; null when no host folds it. */
    @Synchronized
    fun countOf(id: String): Int? = byHost.values.reversed().firstNotNullOfOrNull { it[id] }
}
