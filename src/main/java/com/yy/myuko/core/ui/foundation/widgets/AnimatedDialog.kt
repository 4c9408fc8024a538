/*
 * Shows a Dialog whose content animates in and out through one MutableTransitionState, and keeps
 * the window composed until the exit animation settles. A LaunchedEffect keyed on visible sets the
 * transition target, waits until the transition is idle at that target, and then calls the latest
 * onEnter or onExit.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope
import com.yy.myuko.core.ui.foundation.overlay.GlobalOverlayPresenceEffect

import kotlinx.coroutines.flow.first

/**
 * 带进出场动画的对话框：
 *
 * 1. [visible] 变为 true 时显示 [Dialog]，内容通过 `AnimatedVisibility` 进场；进场动画结束后调用 [onEnter]。
 * 2. [visible] 变为 false 时先播放退场动画，动画结束后调用 [onExit]，并且只有在动画空闲且不可见时才移除 [Dialog]。
 *
 * [enter] / [exit]：外层 `AnimatedVisibility` 的转场，默认取自 [AnimatedDialogDefaults]。
 *
 * [properties]：默认使用 `DialogProperties()` 的默认值。
 */
@Composable
fun AnimatedDialog(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    enter: EnterTransition = AnimatedDialogDefaults.enter,
    exit: ExitTransition = AnimatedDialogDefaults.exit,
    onEnter: (() -> Unit)? = null,
    onExit: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val transitionState = remember { MutableTransitionState(false) }
    // These callbacks are read through updated state because the effect restarts only when visible
    // changes, yet it must still call the newest lambdas.
    val currentOnEnter by rememberUpdatedState(onEnter)
    val currentOnExit by rememberUpdatedState(onExit)
    var everShown by remember { mutableStateOf(false) }
    // 更新转场目标后等待动画在目标状态上空闲，再回调 onEnter / onExit。
    // 从未显示过的对话框收到 false 时不会回调 onExit。
    LaunchedEffect(visible) {
        transitionState.targetState = visible
        if (visible) {
            everShown = true
        } else if (!everShown) {
            return@LaunchedEffect
        }
        // Waits for the animation to settle at the target. For example, when visible goes from
        // true to false, currentState stays true while the exit runs, so this wait ends only once
        // the exit has finished. If visible changes again before then, the effect is cancelled and
        // no callback runs.
        snapshotFlow {
            transitionState.isIdle &&
                transitionState.currentState == visible
        }.first { settled -> settled }
        if (visible) {
            currentOnEnter?.invoke()
        } else {
            currentOnExit?.invoke()
        }
    }
    // This is passed the requested visible flag, not the animation state.
    GlobalOverlayPresenceEffect(visible)
    // On the first composition with visible true, the target is not set yet, so this returns. The
    // effect then sets the target, isIdle turns false, and the Dialog appears on recomposition.
    if (!transitionState.currentState &&
        transitionState.isIdle
    ) {
        return
    }

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        AnimatedVisibility(
            visibleState = transitionState,
            enter = enter,
            exit = exit,
        ) {
            // 对话框内清空共享转场作用域，并提供对话框自己的 AnimatedVisibilityScope，
            // 使对话框内的内容不会引用对话框外的作用域。
            CompositionLocalProvider(
                LocalSharedTransitionScope provides null,
                LocalAnimatedVisibilityScope provides this,
            ) {
                content()
            }
        }
    }
}
