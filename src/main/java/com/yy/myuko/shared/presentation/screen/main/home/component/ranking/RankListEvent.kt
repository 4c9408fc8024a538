/*
 * Declares the events a RankList component dispatches; ItemClicked carries the clicked index and
 * its film.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

sealed interface RankListEvent : ComponentEvent {

    data class ItemClicked(
        val index: Int,
        val film: FilmUiModel
    ) : RankListEvent
}
