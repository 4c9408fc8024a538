/*
 * Emits a debug line about which player a pager page uses, with identity hashes of both players
 * and whether they are one instance.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import org.openani.mediamp.MediampPlayer

internal suspend fun logPagerPlayer(
    page: Int,
    epTag: String?,
    isActivePage: Boolean,
    currentEpisodeIndex: Int,
    hasDedicatedPagePlayer: Boolean,
    pagePlayer: MediampPlayer?,
    activePlayer: MediampPlayer,
) {
    // A null page player is logged as hash 0, and sameAsActive is then false because it compares
    // references against a non-null active player.
    VerticalLayoutLogger.d {
        "page_player mode=pager page=$page epTag=$epTag isActivePage=$isActivePage " +
            "currentIndex=$currentEpisodeIndex " +
            "hasDedicatedPagePlayer=$hasDedicatedPagePlayer " +
            "pagePlayer=${pagePlayer?.hashCode() ?: 0} activePlayer=${activePlayer.hashCode()} " +
            "sameAsActive=${pagePlayer === activePlayer}"
    }
}
