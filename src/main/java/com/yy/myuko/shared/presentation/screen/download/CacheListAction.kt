package com.yy.myuko.shared.presentation.screen.download

/**
 * Actions from the cache list screen. Most carry no data and are singletons; only NavigateToDetail
 * and ToggleSelection carry a videoId.
 */
sealed interface CacheListAction {
    data object BulkActionClicked : CacheListAction

    data object ConfirmDelete : CacheListAction

    data object DeleteSelected : CacheListAction

    data object NavigateToCachingDetail : CacheListAction

    /**
     * Equal exactly when videoId matches; a ToggleSelection with the same videoId is not equal,
     * since the type check fails first.
     */
    data class NavigateToDetail(val videoId: Long) : CacheListAction

    /**
     * Like the other singletons it carries no state; the resulting mode is not part of the action.
     */
    data object ToggleEditMode : CacheListAction

    data object ToggleSelectAll : CacheListAction

    /**
     * Same value rules as NavigateToDetail; two toggles for one videoId are equal, so code
     * comparing actions cannot tell them apart.
     */
    data class ToggleSelection(val videoId: Long) : CacheListAction
}
