package com.yy.myuko.core.ui.navigation

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlin.reflect.KClass

/**
 * 导航引擎：路由框架背后的具体导航实现。
 */
interface NavigatorEngine {
    fun setNavController(navController: NavHostController)

    fun navigate(route: NavRouter, options: NavOptions = NavOptions.empty())

    fun navigateUp(): Boolean

    fun popBackStack()

    /** True when the top entry of the back stack is a route of [type]. */
    fun isTopRoute(type: KClass<out NavRouter>): Boolean

    /** The topmost route of [type] on the back stack, or null. */
    fun <T : NavRouter> findLastRoute(type: KClass<T>): T?

    /** Number of back stack entries whose route is of [type]. */
    fun countRoutes(type: KClass<out NavRouter>): Int

    /** True when a page lies below [entry] on the back stack. */
    fun hasPageBelow(entry: NavBackStackEntry): Boolean
}
