package com.yy.myuko.core.ui.foundation.effect

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/** Calls [onEvent] for each lifecycle event of the composition's owner after it was composed. */
@Composable
fun OnLifecycleEvent(onEvent: (Lifecycle.Event) -> Unit) {
    val owner = LocalLifecycleOwner.current
    val latest = rememberUpdatedState(onEvent)
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> latest.value(event) }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}

/** Keeps the screen on while in composition. */
@Composable
fun KeepScreenOnEffect() {
    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/** Clears focus (and so the cursor) when the soft keyboard closes. */
@Composable
fun ClearFocusOnImeHiddenEffect(focusManager: FocusManager = LocalFocusManager.current) {
    OnImeChangedEffect { visible -> if (!visible) focusManager.clearFocus() }
}

/**
 * Calls [onSettled] with the page each time the pager comes to rest on a page other than the last
 * one reported, starting from [initialValue].
 */
@Composable
fun OnPagerSettledEffect(state: PagerState, initialValue: Int, onSettled: (Int) -> Unit) {
    val latest = rememberUpdatedState(onSettled)
    LaunchedEffect(state) {
        var last = initialValue
        snapshotFlow { if (state.isScrollInProgress) null else state.settledPage }
            .distinctUntilChanged()
            .drop(1)
            .collect { page ->
                if (page != null && page != last) {
                    last = page
                    latest.value(page)
                }
            }
    }
}

/** Blurs the content with [radius]. */
fun Modifier.blurEffect(radius: Dp): Modifier = blur(radius)

/** Runs [action] when [key] is pressed while this element or a child has focus. */
fun Modifier.onKey(key: Key, action: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    if (event.key == key && event.type == KeyEventType.KeyDown) {
        action()
        true
    } else {
        false
    }
}
