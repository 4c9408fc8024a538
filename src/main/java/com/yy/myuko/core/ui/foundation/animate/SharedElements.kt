package com.yy.myuko.core.ui.foundation.animate

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

/**
 * Shared transition scope of the navigation host; null where shared elements are off.
 */
val LocalSharedTransitionScope: ProvidableCompositionLocal<SharedTransitionScope?> =
    staticCompositionLocalOf { null }

/** Material standard-decelerate easing. */
val standardDecelerateEasing: Easing = CubicBezierEasing(0f, 0f, 0f, 1f)

/** Side of a container transform: the element tapped, or the page it opens into. */
enum class ContainerTransformRole { Source, Destination }

/**
 * Pairs this element with the element of the other role that has the same [sharedKey] while a
 * page transition runs; without a shared transition scope it leaves the modifier unchanged. The
 * destination is drawn above the source.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.sharedContainerTransform(sharedKey: String, role: ContainerTransformRole): Modifier {
    val sharedScope = LocalSharedTransitionScope.current ?: return this
    val visibilityScope = LocalAnimatedVisibilityScope.current
    return with(sharedScope) {
        this@sharedContainerTransform
            .zIndex(if (role == ContainerTransformRole.Destination) 1f else 0f)
            .sharedBounds(rememberSharedContentState(sharedKey), visibilityScope)
    }
}
