/*
 * One-off events for the favorite list screen: a message shown as a toast, or opening a favorite's
 * detail page.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.yy.myuko.shared.domain.favorite.usecase.FavoriteEntryTarget

sealed interface FavoriteListEffect {
    data class ShowMessage(val message: String) : FavoriteListEffect

    data class NavigateToVideoDetail(val target: FavoriteEntryTarget) : FavoriteListEffect
}
