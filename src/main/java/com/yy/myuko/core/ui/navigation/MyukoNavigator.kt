package com.yy.myuko.core.ui.navigation

import androidx.compose.runtime.compositionLocalOf

/**
 * No default: reading this outside a provider throws.
 */
val LocalNavigator = compositionLocalOf<MyukoNavigator> {
    error("Navigator not found")
}

/**
 * A null engine falls back to NavigationCompose2xEngine.
 */
fun MyukoNavigator(
    engine: NavigatorEngine? = null
): MyukoNavigator {
    return MyukoNavigatorImpl(
        engine = engine ?: NavigationCompose2xEngine()
    )
}
