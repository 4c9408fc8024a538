/*
 * Defines every user intent the film list screen can raise. Each one carries only the new
 * selection value it needs, such as a channel, a filter index, a billing value or a sort.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.shared.domain.category.model.FilmSort

sealed class AllFilmAction {
    data class ChangePrimaryChannel(val categoryId: String) : AllFilmAction()
    data class ChangeSubChannel(val subChannelId: String?) : AllFilmAction()
    data class ChangeFilter(val dimensionId: String, val optionIndex: Int) : AllFilmAction()
    data class ChangeBilling(val billing: String) : AllFilmAction()
    data class ChangeSort(val sort: FilmSort) : AllFilmAction()
    data object Refresh : AllFilmAction()
    data object LoadMore : AllFilmAction()
    data object RetryFailedLoad : AllFilmAction()
}
