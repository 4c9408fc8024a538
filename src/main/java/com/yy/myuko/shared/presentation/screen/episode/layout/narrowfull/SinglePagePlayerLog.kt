/*
 * Emits a debug line for the single-page layout in the same format as the pager log, with the page
 * fixed at 0 and always marked active.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import org.openani.mediamp.MediampPlayer

internal suspend fun logSinglePagePlayer(
    singleTag: String?,
    hasDedicatedPagePlayer: Boolean,
    pagePlayer: MediampPlayer?,
    activePlayer: MediampPlayer,
) {
    // A null tag is logged as an empty string, and no current index is recorded.
    VerticalLayoutLogger.d {
        "page_player mode=single page=0 epTag=${singleTag.orEmpty()} isActivePage=${true} " +
            "hasDedicatedPagePlayer=$hasDedicatedPagePlayer " +
            "pagePlayer=${pagePlayer?.hashCode() ?: 0} activePlayer=${activePlayer.hashCode()} " +
            "sameAsActive=${pagePlayer === activePlayer}"
    }
}
