/*
 * Ties a decode alarm to one episode selection and playback generation, together with the position
 * baseline used to judge it. Value equality covers all three fields.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Watch over a decode alarm for one selection and playback generation, holding the
 * position baseline the alarm is judged against.
 */
internal class DecodeFalseAlarmWatch(
    private val selection: EpisodeSelection,
    private val playbackGeneration: Long,
    val baselineMs: Long,
) {
    /**
     * Only selection and generation are compared here. Unlike equals, a different baseline still
     * counts as the same target.
     */
    fun isFor(playing: PlaybackState.Playing): Boolean =
        selection == playing.selection && playbackGeneration == playing.playbackGeneration

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecodeFalseAlarmWatch) return false
        if (selection != other.selection) return false
        if (playbackGeneration != other.playbackGeneration) return false
        return baselineMs == other.baselineMs
    }

    /**
     * Combines the same three fields as equals with multiplier 31, so equal watches hash alike.
     */
    override fun hashCode(): Int =
        (selection.hashCode() * 31 + playbackGeneration.hashCode()) * 31 + baselineMs.hashCode()

    override fun toString(): String =
        "DecodeFalseAlarmWatch(selection=" + selection + ", playbackGeneration=" + playbackGeneration +
            ", baselineMs=" + baselineMs + ")"
}
