package com.yy.myuko.shared.presentation.screen.film

sealed class AllFilmAction {
    data class ChangePrimaryChannel(val categoryId: String) : AllFilmAction()
    /**
     * A null id selects no sub channel, so queries fall back to categoryId.
     */
    data class ChangeSubChannel(val subChannelId: String?) : AllFilmAction()
    data class ChangeFilter(val dimensionId: String, val optionIndex: Int) : AllFilmAction()
    data class ChangeBilling(val billing: String) : AllFilmAction()
}
