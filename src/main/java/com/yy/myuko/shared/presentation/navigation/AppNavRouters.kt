/*
 * Opens the skin store, reusing the top entry if it is already that destination.
 */
package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator

fun MyukoNavigator.navigateToSkinStore(router: SkinStoreRouter) {
  navigate(router) { launchSingleTop = true }
}
