@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.yy.myuko.feature.danmaku.interaction

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.danmaku.ui.DanmakuGestureTarget
import kotlin.math.roundToInt

/** Height of the danmaku menu bubble. */
val danmakuMenuPopupHeight: Dp = 40.dp

/**
 * Where the menu bubble goes for a tap at [click] (layer px): centred on the tap, above the
 * danmaku when it fits under [minY], else below it; kept inside the host.
 */
fun calculatePopupPosition(
    click: Offset,
    hostWidthPx: Float,
    hostLeftPx: Float,
    hostHeightPx: Float,
    menuHeightPx: Float,
    danmakuHeightPx: Float,
    minY: Float,
): Offset {
    val x = click.x.coerceIn(hostLeftPx, hostLeftPx + hostWidthPx.coerceAtLeast(0f))
    val above = click.y - menuHeightPx
    val y = if (above >= minY) above else click.y + danmakuHeightPx
    val maxY = (hostHeightPx - menuHeightPx).coerceAtLeast(minY)
    return Offset(x, y.coerceIn(minY, maxY))
}

/**
 * Least bubble y in the layer: the host's inset when it gives one (not NaN), else the system
 * inset, less how far down the layer starts in the root.
 */
fun popupMinY(hostInsetTopPx: Float, systemInsetTopPx: Float, layerRootY: Float): Float {
    val inset = if (hostInsetTopPx.isNaN()) systemInsetTopPx else hostInsetTopPx
    return (inset - layerRootY).coerceAtLeast(0f)
}

@Composable
fun rememberDanmakuMenuHostState(): DanmakuMenuHostState = remember { DanmakuMenuHostState() }

/** Closes the menu: unpauses the paused danmaku, which hides the bubble. */
fun dismissDanmakuMenu(state: DanmakuGestureTarget) {
    val paused = state.pausedDanmakuId ?: return
    state.toggleDanmakuPaused(paused)
}

/** A paused danmaku with no bubble or no items to show is a dangling selection. */
fun isDanglingSelection(pausedId: String?, popUpVisible: Boolean, hasItems: Boolean): Boolean =
    pausedId != null && (!popUpVisible || !hasItems)

fun danglingSelectionReason(popUpVisible: Boolean): String = if (popUpVisible) "no_items" else "no_popup"

/** Copy for every danmaku; delete for one's own; report for others'. */
fun defaultDanmakuMenuItems(
    target: DanmakuMenuTarget,
    copyIcon: ImageVector,
    deleteIcon: ImageVector,
    reportIcon: ImageVector,
    onCopy: (String) -> Unit,
    onDelete: (String) -> Unit,
    onReport: (String, String, Boolean, Boolean, Boolean) -> Unit,
): List<DanmakuMenuItem> {
    val danmaku = target.danmaku
    return buildList {
        add(
            DanmakuMenuItem(key = "copy", icon = copyIcon, contentDescription = "复制", order = 0) { actions, d ->
                onCopy(d.text)
                actions.dismiss()
            },
        )
        if (danmaku.isSelf) {
            add(
                DanmakuMenuItem(key = "delete", icon = deleteIcon, contentDescription = "删除", order = 100) { actions, d ->
                    onDelete(d.id)
                    actions.remove()
                },
            )
        } else {
            add(
                DanmakuMenuItem(key = "report", icon = reportIcon, contentDescription = "举报", order = 200) { actions, d ->
                    onReport(d.id, d.text, d.isSelf, d.isSelf, target.isLoggedIn)
                    actions.dismiss()
                },
            )
        }
    }
}

/** Closes the menu when its danmaku leaves the screen. */
@Composable
fun DanmakuMenuAutoDismissEffects(state: DanmakuGestureTarget, menuState: DanmakuMenuHostState) {
    val pausedId = state.pausedDanmakuId
    LaunchedEffect(pausedId) {
        if (pausedId == null) return@LaunchedEffect
        while (true) {
            kotlinx.coroutines.delay(500L)
            if (state.pausedDanmakuId != pausedId) break
            if (state.findHitTarget(pausedId) == null) {
                danmakuTapDiagLog.i { "dm_menu_dismiss reason=offscreen id=$pausedId" }
                dismissDanmakuMenu(state)
                menuState.reset()
                break
            }
        }
    }
}

/** Lets a paused danmaku go when the layer leaves composition. */
@Composable
fun DanmakuMenuReleaseOnDispose(state: DanmakuGestureTarget) {
    DisposableEffect(state) {
        onDispose { dismissDanmakuMenu(state) }
    }
}

/** Back closes the menu while a danmaku is paused. */
@Composable
fun DanmakuMenuBackHandler(state: DanmakuGestureTarget, enabled: Boolean) {
    BackHandler(enabled = enabled) {
        danmakuTapDiagLog.i { "dm_menu_dismiss reason=back id=${state.pausedDanmakuId}" }
        dismissDanmakuMenu(state)
    }
}

/** While [enabled], a tap on the layer that no danmaku or menu took closes the menu. */
fun Modifier.dismissDanmakuMenuOnBackgroundTap(enabled: Boolean, state: DanmakuGestureTarget): Modifier =
    if (!enabled) this else pointerInput(state) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = true)
            val up = waitForUpOrCancellation() ?: return@awaitEachGesture
            if (!up.isConsumed) {
                danmakuTapDiagLog.i { "dm_menu_dismiss reason=background_tap id=${state.pausedDanmakuId}" }
                dismissDanmakuMenu(state)
            }
        }
    }

/** The bubble with the menu items, at [DanmakuMenuHostState.pausedDanmakuOffset]. */
@Composable
fun DanmakuMenuPopup(
    state: DanmakuGestureTarget,
    menuState: DanmakuMenuHostState,
    visible: Boolean,
    hostWidth: Float,
    items: List<DanmakuMenuItem>,
    alpha: Float,
) {
    val offset = menuState.pausedDanmakuOffset ?: menuState.lockedOffset ?: return
    AnimatedVisibility(
        visible = visible && items.isNotEmpty(),
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) },
    ) {
        Row(
            modifier = Modifier
                .alpha(alpha.coerceIn(0.3f, 1f))
                .height(danmakuMenuPopupHeight)
                .background(Color(0xCC000000), RoundedCornerShape(20.dp))
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEach { item ->
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable(enabled = item.enabled) { menuState.onItemClick(state, item) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(item.icon, contentDescription = item.contentDescription, tint = Color.White, modifier = Modifier.size(20.dp))
                    item.effect?.invoke(this)
                }
            }
        }
    }
}

/**
 * Closes open danmaku menus on taps outside their layers: layers [register] their root bounds
 * while a danmaku is paused; [onOutsideTap] gets every down of the screen.
 */
class DanmakuMenuOutsideDismiss {
    /** Where the observing box sits in the root. */
    var rootOrigin: Offset = Offset.Zero

    private val entries = LinkedHashMap<DanmakuGestureTarget, Pair<() -> Rect?, () -> Unit>>()

    fun register(target: DanmakuGestureTarget, bounds: () -> Rect?, onDismiss: () -> Unit) {
        entries[target] = bounds to onDismiss
    }

    fun unregister(target: DanmakuGestureTarget) {
        entries.remove(target)
    }

    fun onOutsideTap(position: Offset) {
        val root = position + rootOrigin
        entries.values.toList().forEach { (bounds, dismiss) ->
            val rect = bounds()
            if (rect == null || !rect.contains(root)) dismiss()
        }
    }
}
