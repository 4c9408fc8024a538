package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import org.openani.mediamp.MediampPlayer

/**
 * What [QualityRelayCoordinator] needs of the page's players: the active session, positions on the
 * old and standby timelines, binding and mounting the standby, and promoting it to active.
 */
interface QualityRelayPorts {
    /** Tag and player of the active session; null when none plays. */
    fun active(): Pair<String, MediampPlayer>?

    /** Why the relay must stop for [player] of [tag] (paused, switched away ...); null to go on. */
    fun interruption(tag: String, player: MediampPlayer): String?

    fun duration(player: MediampPlayer): Long

    fun position(player: MediampPlayer): Long

    fun speed(): Float

    /** Why [playable]'s timeline cannot be aligned with the playing one; null when it can. */
    suspend fun timelineMismatch(playable: Playable): String?

    /** Mounts [player] on the bind host; null unmounts. */
    fun mount(player: MediampPlayer?)

    suspend fun bindStandby(standby: MediampPlayer, playable: Playable)

    fun seek(player: MediampPlayer, positionMs: Long)

    /** Whether the standby's timeline can be mapped to the old player's. */
    suspend fun ensureStandbyTimeline(standby: MediampPlayer, playable: Playable): Boolean

    /** Seeks the standby to [positionMs]; returns where it landed, null when not reported. */
    suspend fun bindLanding(standby: MediampPlayer, positionMs: Long): Long?

    fun hasFirstFrame(player: MediampPlayer): Boolean

    fun hasFailed(player: MediampPlayer): Boolean

    fun hasEnded(player: MediampPlayer): Boolean

    /** Whether the standby is still receiving data. */
    fun isStandbyTransferProgressing(standby: MediampPlayer): Boolean

    fun pause(player: MediampPlayer)

    fun resume(player: MediampPlayer)

    /** Makes [standby] the active player of [tag]; returns the new playback generation, null when it did not take. */
    suspend fun promote(tag: String, standby: MediampPlayer): Long?

    fun toStandbyTimeline(oldMs: Long): Long

    fun toOldTimeline(standbyMs: Long): Long
}
