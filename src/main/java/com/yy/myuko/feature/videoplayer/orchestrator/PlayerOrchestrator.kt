package com.yy.myuko.feature.videoplayer.orchestrator

import com.yy.myuko.feature.videoplayer.player.Playable

/** Hands out one player per episode slot; [close] releases every slot. */
interface PlayerOrchestrator : AutoCloseable {
    /** Makes [tag] the playing slot with [playable], demoting the previous one. */
    fun setActive(tag: EpisodeTag, playable: Playable): PlayerHandle
}

/** The caller's hold on an active slot. */
interface PlayerHandle
