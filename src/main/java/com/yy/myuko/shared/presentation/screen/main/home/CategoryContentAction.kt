/*
 * Requests aimed at one category's content, each carrying the categoryId it applies to.
 */
package com.yy.myuko.shared.presentation.screen.main.home

/** Actions that mutate a single category's content. */
sealed interface CategoryContentAction {
    data class Load(val categoryId: String) : CategoryContentAction

    /**
     * Only Refresh carries userInitiated, so callers must state it.
     */
    data class Refresh(val categoryId: String, val userInitiated: Boolean) : CategoryContentAction

    data class LoadMore(val categoryId: String) : CategoryContentAction
}
