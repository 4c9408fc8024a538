package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import java.util.Collections
import java.util.WeakHashMap
import org.openani.mediamp.MediampPlayer

/** Namespace of the episode page's widgets (comment list and comment detail pages). */
object EpisodeScreenWidgets

/** The cast device that occupies the page's video; null when nothing is casting it. */
val LocalCastOccupancy: ProvidableCompositionLocal<CastOccupancy?> = compositionLocalOf { null }

/** True while the player's top bar shows the casting badge. */
val LocalCastingBadgeInNavBar: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** The episode number to show: the one the cast device plays, else [currentEpisodeNum]. */
fun castDisplayEpisodeNum(occupancy: CastOccupancy?, currentEpisodeNum: Int): Int =
    occupancy?.episodeNum ?: currentEpisodeNum

/** Players a view model binds before any episode plays; held weakly, so a closed page drops them. */
private val placeholderPlayers: MutableSet<MediampPlayer> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

internal fun markPlaceholderPlayer(player: MediampPlayer) {
    placeholderPlayers += player
}

/** True for the placeholder player an episode view model shows before any episode is bound. */
fun isPlaceholderPlayer(player: MediampPlayer): Boolean = player in placeholderPlayers
