/*
 * Holds three animation specs that a feed list applies as its items appear, move and disappear. By
 * default all three are springs at medium-low stiffness. The placement spring uses
 * IntOffset.VisibilityThreshold, so it settles within one pixel. Each spec is nullable. One
 * default instance is published through a composition local.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.IntOffset

/**
 * Motion of the theme: how a feed list's items come in, move and leave (Compose's item defaults).
 */
@Immutable
class MyukoMotionScheme(
    val feedItemFadeInSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    val feedItemPlacementSpec: FiniteAnimationSpec<IntOffset>? = spring(
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold,
    ),
    val feedItemFadeOutSpec: FiniteAnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
)

/**
 * Reads without a provider get a fresh MyukoMotionScheme() with the default springs.
 */
val LocalMotionScheme = staticCompositionLocalOf { MyukoMotionScheme() }
