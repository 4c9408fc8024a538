/*
 * Implements NavigatorEngine on a NavHostController that must be set with setNavController before
 * any other call, because reading the lateinit property earlier throws. All queries read the
 * current back stack with graph entries filtered out, so indexes and counts refer to pages only.
 * navigate maps the app's NavOptions and PopUpToTarget onto the Navigation options builder.
 */
package com.yy.myuko.core.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import kotlin.reflect.KClass

/**
 * Navigation Compose 2.x 的导航引擎，操作 [MyukoNavHost] 交给它的 [NavHostController]。
 */
class NavigationCompose2xEngine : NavigatorEngine {
    lateinit var navController: NavHostController
        private set

    override fun setNavController(navController: NavHostController) {
        this.navController = navController
    }

    /**
     * currentBackStack also holds NavGraph entries. Dropping them keeps a graph from being
     * counted, or seen as a page below another page.
     */
    private fun pages(): List<NavBackStackEntry> =
        navController.currentBackStack.value.filter { it.destination !is NavGraph }

    override fun navigate(route: NavRouter, options: NavOptions) {
        navController.navigate(route) {
            launchSingleTop = options.launchSingleTop
            restoreState = options.restoreState
            // With no popUpTo target, nothing is popped before the navigation.
            when (val target = options.popUpTo) {
                is PopUpToTarget.Class -> popUpTo(target.klass) {
                    inclusive = target.inclusive
                    saveState = target.saveState
                }

                is PopUpToTarget.Route -> popUpTo(target.route) {
                    inclusive = target.inclusive
                    saveState = target.saveState
                }

                null -> Unit
            }
        }
    }

    override fun navigateUp(): Boolean = navController.navigateUp()

    override fun popBackStack() {
        navController.popBackStack()
    }

    override fun isTopRoute(type: KClass<out NavRouter>): Boolean =
        pages().lastOrNull()?.destination?.hasRoute(type) == true

    override fun <T : NavRouter> findLastRoute(type: KClass<T>): T? =
        pages().lastOrNull { it.destination.hasRoute(type) }?.toRoute<T>(type)

    override fun countRoutes(type: KClass<out NavRouter>): Int =
        pages().count { it.destination.hasRoute(type) }

    override fun hasPageBelow(entry: NavBackStackEntry): Boolean {
        val pages = pages()
        // Returns false both when the entry is the first page (index 0) and when it is not found
        // (index -1).
        val index = pages.indexOfFirst { it.id == entry.id }
        return index > 0
    }
}
