/*
 * Holds one back-stack entry and the navigator; its Content composes NavEntryBackInterceptor for
 * that entry and nothing else.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor

/**
 * Composes the per-route Content for one [NavBackStackEntry].
 */
class NavRouteEntry(
    private val entry: NavBackStackEntry,
    private val navigator: MyukoNavigator,
) {
    @Composable
    fun Content() {
        NavEntryBackInterceptor(entry)
    }
}
