/*
 * Checks that NavOptionsBuilder turns a reified popUpTo into a class target, and that
 * MyukoNavigatorImpl drops routes a guard rejects while passing the rest to its engine and marking
 * their start.
 */
package com.yy.myuko.core.ui.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NavOptionsTest {
    private object Home : NavRouter
    private data class Detail(val id: String) : NavRouter

    @Test
    fun builderPopsUpToTheRouteClass() {
        val options = NavOptionsBuilder().apply {
            // The reified type argument becomes a PopUpToTarget.Class for Detail, with inclusive
            // set from the block.
            popUpTo<Detail> { inclusive = true }
            restoreState = true
        }.build()
        assertEquals(NavOptions(PopUpToTarget.Class(Detail::class, true, false), false, true), options)
    }

    @Test
    fun guardDropsNavigationAndUnguardedNavigationIsMarked() {
        val engine = RecordingEngine()
        // The guard list comes from a lambda; this guard refuses any Detail route and lets every
        // other route through.
        val navigator = MyukoNavigatorImpl(engine) { listOf(NavGuard { it !is Detail }) }
        // Refused by the guard, so this route never reaches the engine.
        navigator.navigate(Detail("1"))
        navigator.navigate(Home) { launchSingleTop = true }
        assertEquals(listOf<NavRouter>(Home), engine.routes)
        // A navigation that passes the guards also leaves a start mark under its route class.
        assertTrue(NavigationStartMarks.recentMark(Home::class) != null)
    }

    /**
     * Records each route handed to navigate; every other member returns a fixed value, so only the
     * routes reaching navigate can be checked.
     */
    private class RecordingEngine : NavigatorEngine {
        val routes = mutableListOf<NavRouter>()
        override fun setNavController(navController: androidx.navigation.NavHostController) = Unit
        override fun navigate(route: NavRouter, options: NavOptions) {
            routes += route
        }
        override fun navigateUp() = false
        override fun popBackStack() = Unit
        override fun isTopRoute(type: kotlin.reflect.KClass<out NavRouter>) = false
        override fun <T : NavRouter> findLastRoute(type: kotlin.reflect.KClass<T>): T? = null
        override fun countRoutes(type: kotlin.reflect.KClass<out NavRouter>) = 0
        override fun hasPageBelow(entry: androidx.navigation.NavBackStackEntry) = false
    }
}
