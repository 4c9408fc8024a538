package com.yy.myuko.shared.presentation.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlinx.coroutines.delay

/** Tip shown when a refresh started from the stale bar fails again. */
fun staleBarRefreshFailedTip(): String = "刷新失败，请稍后重试"

/**
 * Remembers whether the stale bar has appeared for one [key] (a page, a tab): once it has been
 * shown, it stays shown for that key until the content is fresh again, so it does not flicker.
 */
class StaleBarGate {
    var appeared by mutableStateOf(false)
        internal set

    fun reset() {
        appeared = false
    }
}

@Composable
fun rememberStaleBarGate(key: Any? = null): StaleBarGate = remember(key) { StaleBarGate() }

/**
 * A bar telling that the content shown is out of date, with a tap to refresh it. The callers
 * name its parts in different words: shown when [visible], [stale] or [isRequested]; a tap runs
 * [onRetry], [onClick], [onRefresh] or [onDismiss]; a spinner shows while [loading] or
 * [isRevalidating].
 */
@Composable
fun StaleContentBar(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    stale: Boolean = false,
    isRequested: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    dismissible: Boolean = true,
    animated: Boolean = true,
    isRevalidating: Boolean = false,
    loading: Boolean = false,
    floating: Boolean = false,
    overlay: Boolean = false,
    gate: StaleBarGate? = null,
    staleAppeared: StaleBarGate? = null,
) {
    val shownGate = gate ?: staleAppeared
    val show = visible || stale || isRequested
    LaunchedEffect(show, shownGate) {
        if (show) shownGate?.appeared = true else shownGate?.reset()
    }
    val busy = loading || isRevalidating
    val action = onRetry ?: onClick ?: onRefresh ?: onDismiss
    val bar = @Composable {
        Row(
            modifier
                .padding(top = if (floating || overlay) 8.dp else 0.dp)
                .background(MyukoTheme.colorScheme.bgColorSecondaryContainer, MyukoTheme.shapes.medium)
                .clickable(enabled = dismissible && !busy && action != null) { action?.invoke() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (busy) {
                CircularProgressIndicator(Modifier.size(12.dp), color = MyukoTheme.colorScheme.brandColor, strokeWidth = 1.5.dp)
            }
            SingleText(
                if (busy) " 正在刷新…" else "内容可能不是最新，点击刷新",
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
    if (animated) {
        AnimatedVisibility(show, enter = fadeIn(), exit = fadeOut()) { bar() }
    } else if (show) {
        bar()
    }
}

/**
 * A tip shown when the first load takes long: it appears once [visible] (or [isRequested], or a
 * [detailLoading] page) has held for a few seconds, and goes with it.
 */
@Composable
fun SlowLoadingTip(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    isRequested: Boolean = false,
    detailLoading: Boolean = false,
    floating: Boolean = false,
    delayMillis: Long = 3_000L,
) {
    val requested = visible || isRequested || detailLoading
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(requested) {
        shown = false
        if (requested) {
            delay(delayMillis)
            shown = true
        }
    }
    AnimatedVisibility(requested && shown, modifier, enter = fadeIn(), exit = fadeOut()) {
        SingleText(
            "网络较慢，正在努力加载…",
            Modifier
                .padding(top = if (floating) 8.dp else 0.dp)
                .background(MyukoTheme.colorScheme.bgColorSecondaryContainer, MyukoTheme.shapes.medium)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.bodySmall,
        )
    }
}
