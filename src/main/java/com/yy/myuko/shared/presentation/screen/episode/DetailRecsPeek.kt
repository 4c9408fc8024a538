/*
 * Film UI models paired with a freshness flag and the time they were saved.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

data class DetailRecsPeek(
    val films: List<FilmUiModel>,
    val fresh: Boolean,
    val savedAtMs: Long,
)
