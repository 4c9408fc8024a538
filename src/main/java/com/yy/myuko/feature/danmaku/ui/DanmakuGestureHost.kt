package com.yy.myuko.feature.danmaku.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity

import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuAutoDismissEffects
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuBackHandler
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuPopup
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuProvider
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuReleaseOnDispose
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuTarget
import com.yy.myuko.feature.danmaku.interaction.DanmakuTap
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapResult
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapRouter
import com.yy.myuko.feature.danmaku.interaction.LocalDanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.danmakuTapDiagLog
import com.yy.myuko.feature.danmaku.interaction.danmakuMenuPopupHeight
import com.yy.myuko.feature.danmaku.interaction.danglingSelectionReason
import com.yy.myuko.feature.danmaku.interaction.defaultDanmakuMenuItems
import com.yy.myuko.feature.danmaku.interaction.dismissDanmakuMenu
import com.yy.myuko.feature.danmaku.interaction.dismissDanmakuMenuOnBackgroundTap
import com.yy.myuko.feature.danmaku.interaction.isDanglingSelection
import com.yy.myuko.feature.danmaku.interaction.popupMinY
import com.yy.myuko.feature.danmaku.interaction.rememberDanmakuMenuHostState
import com.yy.myuko.feature.danmaku.interaction.routeTap

/**
 * The tap layer for the danmaku layer.
 *
 * Hand it a [state] snapshot plus lightweight actions and an ordered list of [DanmakuTapRouter]s, and it owns the
 * tap/menu lifecycle — the menu popup, outside-dismiss registration, back handling, the dangling-selection cleanup
 * and release-on-dispose.
 */
@Composable
fun DanmakuGestureHost(
    state: DanmakuGestureTarget,
    isLoggedIn: Boolean = false,
    copyIcon: ImageVector,
    deleteIcon: ImageVector,
    reportIcon: ImageVector,
    onCopy: (String) -> Unit = {},
    onDelete: (String) -> Unit = {},
    onReport: (String, String, Boolean, Boolean, Boolean) -> Unit = { _, _, _, _, _ -> },
    modifier: Modifier = Modifier,
    routers: List<DanmakuTapRouter> = emptyList(),
    // Ordered provider slot for extra menu items; they are merged with the default items ([defaultDanmakuMenuItems])
    // and the result is sorted by order.
    menuProviders: List<DanmakuMenuProvider> = emptyList(),
    // Host-supplied dynamic popup top inset (px), NaN by default; passed to [popupMinY].
    popupInsetTopPx: () -> Float = { Float.NaN },
) {
    val density = LocalDensity.current
    // The layer's top edge in root space (px), written by onGloballyPositioned and read when the menu is shown.
    val layerRootY = remember { floatArrayOf(0f) }
    // Fallback popup top inset (px): the larger of the status-bar and display-cutout insets, used unless
    // [LocalDanmakuPopupInsetTopPx] provides one.
    val statusBars = WindowInsets.statusBars
    val displayCutout = WindowInsets.displayCutout
    // The fallback is a lambda, evaluated only when a menu is shown. For example, a 24px status
    // bar and an 80px cutout give 80f.
    val insetTop = LocalDanmakuPopupInsetTopPx.current
        ?: remember(statusBars, density, displayCutout) {
            { maxOf(statusBars.getTop(density), displayCutout.getTop(density)).toFloat() }
        }
    val menuState = rememberDanmakuMenuHostState()
    // Keeps the tap lambda stable while reading the latest router list.
    val routersState = rememberUpdatedState(routers)
    // Whether the menu popup is currently shown for this target.
    val popUpVisible = menuState.isPopUpVisible(state)
    DanmakuMenuAutoDismissEffects(state, menuState)
    DanmakuMenuReleaseOnDispose(state)
    LocalDanmakuRecomposeProbe.current?.invoke("gesture-host")

    val hostWidth = state.hostWidth
    val hostHeight = state.hostHeight
    val menuHeightPx = with(density) { danmakuMenuPopupHeight.toPx() }
    // Host size, menu height and inset providers are keys, so a change rebuilds the lambda.
    // Routers are read through routersState, so a new router list does not.
    val onTap: (DanmakuHitTarget, Offset) -> Unit = remember(
        routersState, menuState, state, hostWidth, hostHeight, menuHeightPx, popupInsetTopPx, insetTop, layerRootY,
    ) {
        { hit, overlayRawTapDisplay ->
            val tap = DanmakuTap(
                hit.danmaku,
                overlayRawTapDisplay,
                hit.height,
                hit.x,
                hit.width,
            )
            // Routers get the tap first, in list order; the menu opens only when routing does not
            // return Consumed.
            if (routeTap(routersState.value, tap) != DanmakuTapResult.Consumed) {
                // Both inset lambdas are evaluated here, at tap time, so the popup bound follows
                // insets that changed after composition.
                menuState.showMenu(
                    state,
                    tap,
                    hostWidth,
                    0f,
                    hostHeight,
                    menuHeightPx,
                    popupMinY(popupInsetTopPx(), insetTop(), layerRootY[0]),
                )
            }
        }
    }

    // Menu items are built only while a danmaku is paused: the defaults plus provider items, sorted by order.
    val pausedDanmaku = menuState.pausedDanmaku
    // With nothing paused this is empty, which feeds the dangling check below as "no items".
    val menuItems = pausedDanmaku?.let {
        val menuTarget = DanmakuMenuTarget(it, isLoggedIn)
        defaultDanmakuMenuItems(menuTarget, copyIcon, deleteIcon, reportIcon, onCopy, onDelete, onReport) +
            menuProviders.flatMap { it.items(menuTarget) }
    }.orEmpty().sortedBy { it.order }
    val hasPaused = state.pausedDanmakuId != null
    val danglingSelection = isDanglingSelection(
        state.pausedDanmakuId,
        popUpVisible,
        menuItems.isNotEmpty(),
    )
    // Clears a selection that is left without a visible menu.
    LaunchedEffect(danglingSelection) {
        // The effect restarts on every flip of danglingSelection; the guard makes the flip back to
        // false a no-op.
        if (danglingSelection) {
            // Re-reads visibility instead of the captured popUpVisible, so the logged reason
            // reflects the state when the effect runs.
            val reason = danglingSelectionReason(menuState.isPopUpVisible(state))
            danmakuTapDiagLog.i { "dm_select_orphan_clear reason=$reason id=${state.pausedDanmakuId}" }
            dismissDanmakuMenu(state)
        }
    }
    // Resets the menu state once nothing is paused.
    LaunchedEffect(hasPaused) {
        // Also runs on first composition when nothing is paused.
        if (!hasPaused) menuState.reset()
    }
    // Back handling while a danmaku is paused.
    DanmakuMenuBackHandler(state, hasPaused)
    // While paused, register the layer's root-space bounds with the outside-dismiss registry; an outside tap
    // dismisses the menu.
    val outsideDismiss = LocalDanmakuMenuOutsideDismiss.current
    // One-slot holder so the registered bounds lambda returns the current bounds at tap time; it
    // is null until the first layout.
    val popupRect = remember { arrayOfNulls<Rect>(1) }
    // Re-registers whenever the registry, the paused flag or the target changes. Unregister runs
    // on every dispose, even when nothing was registered.
    DisposableEffect(outsideDismiss, hasPaused, state) {
        if (outsideDismiss != null && hasPaused) {
            outsideDismiss.register(state, { popupRect[0] }, {
                danmakuTapDiagLog.i { "dm_menu_dismiss reason=outside_tap id=${state.pausedDanmakuId}" }
                dismissDanmakuMenu(state)
            })
        }
        onDispose {
            outsideDismiss?.unregister(state)
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .clipToBounds()
            // Track the layer's top edge and bounds in root space.
            .onGloballyPositioned {
                // Written during layout into a plain array, not state, so position changes never
                // trigger recomposition; onTap reads it at tap time and sees the latest value. It
                // stays 0f until the first layout.
                layerRootY[0] = it.positionInRoot().y
                popupRect[0] = it.boundsInRoot()
            }
            // Background taps dismiss the menu while paused.
            .dismissDanmakuMenuOnBackgroundTap(hasPaused, state),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws later children above earlier ones, so the popup sits over the tap layer.
        Spacer(danmakuTapLayer(Modifier.fillMaxSize(), state, onTap))
        DanmakuMenuPopup(
            state,
            menuState,
            popUpVisible,
            hostWidth,
            menuItems,
            state.canvasAlpha,
        )
    }
}

/** Optional provider of the danmaku popup's top inset (px). Null falls back to the larger of the status-bar and
 *  display-cutout insets. */
val LocalDanmakuPopupInsetTopPx: ProvidableCompositionLocal<(() -> Float)?> =
    staticCompositionLocalOf { null }
