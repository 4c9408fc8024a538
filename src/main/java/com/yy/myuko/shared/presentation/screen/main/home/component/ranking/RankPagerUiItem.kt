/*
 * One pager page: its label text and the films listed on it.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

internal data class RankPagerUiItem(
    val text: String,
    val rankItems: List<FilmUiModel>,
)
