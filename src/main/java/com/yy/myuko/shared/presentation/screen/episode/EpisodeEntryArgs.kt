package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.saveable.Saver

/**
 * What the detail route opens with: the video's entry episode and line, resolved once per video
 * from the route arguments and the selection restored from saved state.
 */
data class EpisodeEntryArgs(
    /** The entry episode number as text; empty when the route named none. */
    val episodeId: String,
    /** The line the route asked for; null lets the page pick one. */
    val source: String?,
    val episodeNum: Int?,
    val episodeName: String?,
    val playerCode: String?,
    val playPositionMs: Long?,
    /** The quality to start with; the route carries none, so the page picks its own. */
    val quality: String?,
    /** The video's title and cover as the route carried them, shown until the detail has its own. */
    val title: String?,
    val coverUrl: String?,
    /** Whether the route starts playback on entering the page. */
    val autoPlay: Boolean,
)

/**
 * A selection restored from saved state wins over the route's episode and line; the route's start
 * position only applies while the page opens on the route's own episode.
 */
fun resolveEpisodeEntryArgs(
    initialEpisode: Int?,
    initialSource: String?,
    initialTitle: String?,
    initialTimestamp: Long?,
    initialPoster: String?,
    restored: EpisodeSelection?,
    startsPlaybackOnEnter: Boolean,
): EpisodeEntryArgs {
    val episodeNum = restored?.episodeNum ?: initialEpisode
    val playerCode = restored?.playerCode ?: initialSource
    return EpisodeEntryArgs(
        episodeId = episodeNum?.toString().orEmpty(),
        source = playerCode,
        episodeNum = episodeNum,
        episodeName = restored?.episodeName,
        playerCode = playerCode,
        playPositionMs = initialTimestamp?.takeIf { restored == null || restored.episodeNum == initialEpisode },
        quality = null,
        title = initialTitle,
        coverUrl = initialPoster,
        autoPlay = startsPlaybackOnEnter,
    )
}

/** Keeps the page's episode selection across process death as (line, episode name, episode number). */
val episodeRestorePickSaver: Saver<EpisodeSelection?, Any> = Saver(
    save = { selection -> selection?.let { arrayListOf<Any>(it.playerCode, it.episodeName, it.episodeNum) } },
    restore = { saved ->
        (saved as? List<*>)?.let { parts ->
            EpisodeSelection(
                playerCode = parts[0] as String,
                episodeName = parts[1] as String,
                episodeNum = parts[2] as Int,
            )
        }
    },
)
