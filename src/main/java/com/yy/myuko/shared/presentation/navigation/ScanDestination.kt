/*
 * Hosts the scan flow for a navigation entry by passing the back-stack entry and the navigator
 * unchanged to ScanRouteContent.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator

/**
 * Provides the entry's AnimatedContentScope as LocalAnimatedVisibilityScope, so
 * ScanRouteContent and its descendants can read it.
 */
internal class ScanDestination(private val navigator: MyukoNavigator) : ComposeContent {
    /**
     * Unlike the sibling destinations, this method does no route decoding or back interception;
     * ScanRouteContent receives the raw entry.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) = CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) { ScanRouteContent(entry, navigator) }
}
