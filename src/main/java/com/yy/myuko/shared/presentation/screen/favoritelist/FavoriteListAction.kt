/*
 * Lists every intent the favorite list screen sends to its view model: the first load, retry, pull
 * and silent refreshes, paging, opening an item, and edit mode with single and all selection and a
 * confirm-then-remove step.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.yy.myuko.shared.domain.favorite.model.FavoriteItem

sealed interface FavoriteListAction {
    data object Load : FavoriteListAction

    data object Retry : FavoriteListAction

    data object Refresh : FavoriteListAction

    /**
     * The screen sends this on each resume.
     */
    data object SilentRefresh : FavoriteListAction

    data class LoadMore(val fromPageIndex: Int) : FavoriteListAction {
        /**
         * Prints "LoadMore(fromPageIndex=2)" rather than the class name containing "$".
         */
        override fun toString(): String = "LoadMore(fromPageIndex=$fromPageIndex)"
    }

    data class OpenFavorite(val item: FavoriteItem) : FavoriteListAction

    data object ToggleEditMode : FavoriteListAction

    data class ToggleSelection(val item: FavoriteItem) : FavoriteListAction {
        /**
         * Prints "ToggleSelection(videoId=abc)"; the view model matches selections by the item's id.
         */
        override fun toString(): String = "ToggleSelection(videoId=${item.id})"
    }

    data object ToggleSelectAll : FavoriteListAction

    data object BatchDelete : FavoriteListAction

    /**
     * Sent by the confirm dialog's confirm button; CancelBatchDelete is sent when that dialog is
     * dismissed.
     */
    data object ConfirmBatchDelete : FavoriteListAction

    data object CancelBatchDelete : FavoriteListAction
}
