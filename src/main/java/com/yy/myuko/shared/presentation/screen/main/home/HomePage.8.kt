package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass
import com.yy.myuko.business.skins.ui.LocalSkinsManager
import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.condition.ConditionContext
import com.yy.myuko.feature.dynamiclayout.condition.LocalConditionContext
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.widget.bigFontMaxLines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val LocalHomeVipDockState: ProvidableCompositionLocal<HomeVipDockState> =
    compositionLocalOf { HomeVipDockState(style = HomeVipDockStyle.Capsule, state = EntryState.Launch) }
@Composable
fun HomeTemplateLayout(component: ComponentNode, context: ConditionContext?, eventRouter: EventRouter, bindsValue: BindsValue, modifier: Modifier = Modifier, registry: ComponentRegistry = homePageComponentRegistry) {
    CompositionLocalProvider(LocalConditionContext provides context) {
        DynamicLayout(
            component,
            modifier,
            registry,
            bindsValue,
            eventRouter = eventRouter,
        )
    }
}
@Composable
private fun HomeTemplatePreResolveEffect() {
    val manager = LocalSkinsManager.current
    LaunchedEffect(manager) {
        // Read once; the effect reruns only when the manager changes, not when the template
        // arrives later.
        val templateJson = manager.homeTemplate.value ?: return@LaunchedEffect
        // Template work runs off the main thread.
        withContext(Dispatchers.Default) {
            HomeTemplatePreResolveEffectWork(templateJson)
        }
    }
}
@Composable
fun ReportHomeScreenActive(homeActive: Boolean, onActiveChanged: (Boolean) -> Unit) {
    // Keeps the newest callback without restarting the effect, so a new lambda does not send an
    // extra false/true pair.
    val latestOnActiveChanged by rememberUpdatedState(onActiveChanged)
    // Keyed on homeActive: each switch to true reports true, and leaving that state or the
    // composition reports false. An inactive start reports nothing.
    DisposableEffect(homeActive) {
        if (homeActive) {
            latestOnActiveChanged(true)
            onDispose {
                latestOnActiveChanged(false)
            }
        } else {
            onDispose {
            }
        }
    }
}
/**
 * The bottom always reserves the dock cell height plus padding, even when the dock is hidden; only
 * the end inset depends on showsVipDock.
 */
internal fun homeContentNavPadding(navHeight: Dp, dockPadding: Dp, showsVipDock: Boolean): PaddingValues =
    PaddingValues(
        end = if (showsVipDock) HomeVipRedeemCellWidth + dockPadding else 0.dp,
        bottom = navHeight + HomeVipRedeemCellHeight + dockPadding,
    )
internal fun homeVipHiddenForContinueWatching(fontScale: Float, isLandscape: Boolean): Boolean =
    isLandscape && bigFontMaxLines(fontScale) > 1
/**
 * True only when the window height is below the 480dp breakpoint.
 */
internal fun WindowSizeClass.homeVipReservesEndViewport(): Boolean =
    !isHeightAtLeastBreakpoint(480)
internal fun isContinueWatchingCardVisible(
    state: HomeState,
    enableContinueWatching: Boolean,
    isLandscape: Boolean,
): Boolean = state.canPresentContinueWatching && enableContinueWatching && isLandscape
