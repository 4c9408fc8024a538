/*
 * Keeps a main tab's page composed while it is hidden. It fades the page in and out and caps its
 * lifecycle so that an off-screen tab is held at CREATED. KeptAliveTabPage drives an Animatable
 * alpha from the active flag. It wraps the content in a Box that stops placing the page once it
 * has fully faded, and that swallows pointer input while the page is hidden or animating. It also
 * provides the capped owner and the active flag to descendants. rememberCappedLifecycleOwner
 * copies each parent lifecycle change into a CappedLifecycleOwner and destroys that owner when it
 * leaves composition, while trace marks record compose start, first draw, next frame and reshow
 * timings.
 */
package com.yy.myuko.shared.presentation.screen.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.core.ui.foundation.widgets.LocalLoadingAnimationsEnabled
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.navigation.consumePointerInputWhen

/**
 * The default is true, so content read outside a KeptAliveTabPage treats itself as the active tab.
 */
val LocalMainTabActive: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

@Composable
internal fun KeptAliveTabPage(
    page: MainPage,
    active: Boolean,
    keptAlive: Boolean,
    fadeInMillis: Int,
    fadeOutMillis: Int,
    content: @Composable () -> Unit,
) {
    // Starts opaque only when the page is both kept alive and already active; otherwise it starts
    // at 0, so the first activation fades in from transparent.
    val alpha = remember { Animatable(if (keptAlive && active) 1f else 0f) }
    // Keyed on active, so flipping the flag mid-fade cancels the running animation and animates
    // from the current alpha toward the new target.
    LaunchedEffect(active) {
        alpha.animateTo(
            targetValue = if (active) 1f else 0f,
            animationSpec = tween(if (active) fadeInMillis else fadeOutMillis)
        )
    }
    // Input stays blocked during a fade-in as well, not only while hidden; rememberUpdatedState
    // lets the pointer modifier read the latest value without being rebuilt.
    val overlayBlocking = rememberUpdatedState(!active || alpha.isRunning)
    // For a hidden tab under a RESUMED parent, the cap gives min(RESUMED, CREATED) = CREATED.
    val tabLifecycleOwner = rememberCappedLifecycleOwner(
        maxState = if (active) Lifecycle.State.RESUMED else Lifecycle.State.CREATED,
    )
    val process = NavReentryTrace.process
    // Marked and timed once per entry into composition; this time is the start point of the first
    // frame trace.
    val composeStartMs = remember {
        process.mark("tab_page_compose_start", "page=${page.name} kept=true")
        process.nowMillis()
    }
    // 是否已经 active 过一次，用于区分首次显示与重新显示（reshow）。
    val composedOnce = remember { booleanArrayOf(false) }
    // 是否已记录过首帧绘制。
    val firstDrawn = remember { booleanArrayOf(false) }

    // 激活后等待下一帧并打点；已显示过的 tab 另标 reshow。
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The first activation only waits a frame and marks next_frame; later activations mark
        // reshow first and tag their next_frame with reshow=true.
        if (!composedOnce[0]) {
            composedOnce[0] = true
            withFrameNanos { }
            process.mark("tab_page_next_frame", "page=${page.name} kept=true")
            return@LaunchedEffect
        }
        process.mark("tab_page_reshow", "page=${page.name} kept=true")
        withFrameNanos { }
        process.mark("tab_page_next_frame", "page=${page.name} kept=true reshow=true")
    }

    // 激活后追踪切换过程中的帧；首次以 compose 开始时间为起点，reshow 以当前时间为起点。
    val frameTracedOnce = remember { booleanArrayOf(false) }
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The first run reads false and starts from composeStartMs, while later runs start from
        // now; the last argument is the fade plus 300, e.g. 550 for a 250 ms fade.
        val reshow = frameTracedOnce[0]
        frameTracedOnce[0] = true
        traceTabTransitionFrames(
            process,
            "page=${page.name} kept=true" + (if (reshow) " reshow=true" else ""),
            if (reshow) process.nowMillis() else composeStartMs,
            fadeInMillis + 300L,
        )
    }

    CompositionLocalProvider(
        LocalLifecycleOwner provides tabLifecycleOwner,
        LocalMainTabActive provides active,
        // 只有 active tab 开启 shimmer 动画，同时受父层闸门（`&&`）约束。
        LocalLoadingAnimationsEnabled provides
            (LocalLoadingAnimationsEnabled.current && active),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                // 未激活且已完全淡出的页仍参与测量，但不再放置。
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints)
                    layout(placeable.width, placeable.height) {
                        // Reading alpha.value inside the placement block means each animation
                        // frame re-runs placement only, not recomposition.
                        if (active || alpha.value > 0f) {
                            placeable.place(0, 0)
                        }
                    }
                }
                .graphicsLayer { this.alpha = alpha.value }
                .consumePointerInputWhen(overlayBlocking)
                .drawWithContent {
                    // The flag array limits this mark to the first draw of this composition.
                    drawContent()
                    if (!firstDrawn[0]) {
                        firstDrawn[0] = true
                        process.mark("tab_page_first_draw", "page=${page.name} kept=true")
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

@Composable
private fun rememberCappedLifecycleOwner(maxState: Lifecycle.State): LifecycleOwner {
    // The owner is remembered per parent, so a new parent gets a fresh owner and the old one is
    // destroyed by the second effect.
    val parentOwner = LocalLifecycleOwner.current
    val tabOwner = remember(parentOwner) { CappedLifecycleOwner() }
    DisposableEffect(tabOwner, parentOwner, maxState) {
        // Syncs at once with the parent's current state, then again on every parent event;
        // re-keying on maxState re-applies the cap when the tab switches.
        tabOwner.follow(parentOwner.lifecycle.currentState, maxState)
        val observer = LifecycleEventObserver { source, _ ->
            tabOwner.follow(source.lifecycle.currentState, maxState)
        }
        parentOwner.lifecycle.addObserver(observer)
        onDispose { parentOwner.lifecycle.removeObserver(observer) }
    }
    // tab 级 owner 离开组合时释放。
    DisposableEffect(tabOwner) {
        onDispose { tabOwner.destroy() }
    }
    return tabOwner
}

/**
 * A tab's own lifecycle: it follows its parent's state but never goes above the cap, so a hidden
 * tab can be held at CREATED or STARTED while the screen is resumed.
 */
private class CappedLifecycleOwner : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry

    fun follow(parentState: Lifecycle.State, maxState: Lifecycle.State) {
        // A destroyed owner ignores all later parent updates.
        if (registry.currentState == Lifecycle.State.DESTROYED) return
        // Enum order is DESTROYED < INITIALIZED < CREATED < STARTED < RESUMED, so a STARTED parent
        // under a RESUMED cap gives STARTED, and a DESTROYED parent destroys the tab.
        val target = minOf(parentState, maxState)
        // A registry cannot be moved back to INITIALIZED; a parent still there keeps it as it is.
        if (target != Lifecycle.State.INITIALIZED) registry.currentState = target
    }

    fun destroy() {
        // Moving straight from INITIALIZED to DESTROYED is not allowed; such an owner never started.
        if (registry.currentState != Lifecycle.State.INITIALIZED) registry.currentState = Lifecycle.State.DESTROYED
    }
}
