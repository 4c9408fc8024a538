/*
 * Gives a value whose equality and hash cover only the category, the active filters, the sort and
 * the request billing value; its private fields leave it good for comparison alone.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilmSort

data class AllFilmQueryIdentity(
    private val categoryId: String,
    private val filters: List<DimensionFilter>,
    private val sort: FilmSort,
    private val billing: String,
)
