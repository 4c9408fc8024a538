@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.material3.LocalContentColor
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.check
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Fling speed (px/s) from which a release moves to the next anchor instead of the nearest one. */
private const val PANEL_FLING_VELOCITY = 1000f

/**
 * State of a [DraggablePanel]: its top edge as an offset from the top of a column [maxHeightPx]
 * high. 0 is fully expanded, [defaultOffsetPx] the resting height, [maxHeightPx] hidden.
 */
@Stable
class DraggablePanelState(
    val defaultHeightPx: Float,
    val maxHeightPx: Float,
) {
    private val mutex = MutatorMutex()

    val defaultOffsetPx: Float get() = (maxHeightPx - defaultHeightPx).coerceIn(0f, maxHeightPx)

    var offsetPx by mutableFloatStateOf(maxHeightPx)
        private set

    /** True from [show] until a [hide] has finished. */
    var isVisible by mutableStateOf(false)
        private set

    /** True while a [hide] runs. */
    var isClosing by mutableStateOf(false)
        private set

    /** Share of the column the panel covers, 0..1. */
    val screenCoverage: Float
        get() = if (maxHeightPx <= 0f) 0f else ((maxHeightPx - offsetPx) / maxHeightPx).coerceIn(0f, 1f)

    private suspend fun animateOffsetTo(target: Float) {
        mutex.mutate {
            animate(offsetPx, target) { value, _ -> offsetPx = value }
        }
    }

    suspend fun show() {
        isClosing = false
        isVisible = true
        animateOffsetTo(defaultOffsetPx)
    }

    suspend fun hide() {
        isClosing = true
        try {
            animateOffsetTo(maxHeightPx)
            isVisible = false
        } finally {
            isClosing = false
        }
    }

    /** Moves the panel by [delta] right away, within [minOffsetPx]..[maxHeightPx]; returns the part used. */
    fun dispatchRawDelta(delta: Float, scope: CoroutineScope, minOffsetPx: Float): Float {
        val target = (offsetPx + delta).coerceIn(minOffsetPx, maxHeightPx)
        val consumed = target - offsetPx
        // A running show/settle animation would overwrite the drag, so it is cancelled first.
        scope.launch { mutex.mutate(MutatePriority.UserInput) {} }
        offsetPx = target
        return consumed
    }

    suspend fun handleDrag(delta: Float, minOffsetPx: Float) {
        mutex.mutate(MutatePriority.UserInput) {
            offsetPx = (offsetPx + delta).coerceIn(minOffsetPx, maxHeightPx)
        }
    }

    /**
     * Moves to the anchor the release points at: the next one in the fling direction, else the
     * nearest. Returns false when that anchor is "hidden", leaving the close to the caller.
     */
    suspend fun settle(velocity: Float, allowExpandFull: Boolean): Boolean {
        val anchors = buildList {
            if (allowExpandFull) add(0f)
            add(defaultOffsetPx)
            add(maxHeightPx)
        }.distinct().sorted()
        val current = offsetPx
        val target = when {
            velocity > PANEL_FLING_VELOCITY -> anchors.firstOrNull { it > current + 1f } ?: anchors.last()
            velocity < -PANEL_FLING_VELOCITY -> anchors.lastOrNull { it < current - 1f } ?: anchors.first()
            else -> anchors.minBy { abs(it - current) }
        }
        if (target >= maxHeightPx) return false
        animateOffsetTo(target)
        return true
    }

    suspend fun handleFinalDragEnd(velocity: Float, allowExpandFull: Boolean, onDismissRequest: () -> Unit) {
        if (!settle(velocity, allowExpandFull)) onDismissRequest()
    }
}

/** A panel state sized from the space it is composed in. */
@Composable
fun rememberDraggablePanelState(): DraggablePanelState {
    var heightPx by remember { mutableFloatStateOf(0f) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        heightPx = constraints.maxHeight.takeIf { constraints.hasBoundedHeight }?.toFloat() ?: 0f
    }
    val density = LocalDensity.current
    val maxHeight = heightPx.takeIf { it > 0f } ?: with(density) { PanelFallbackHeight.toPx() }
    return remember(maxHeight) { DraggablePanelState(maxHeight * 0.6f, maxHeight) }
}

private val PanelFallbackHeight = androidx.compose.ui.unit.Dp(640f)

/** True once the panel sits at its full height. */
internal fun panelAtExpandedHeight(panelState: DraggablePanelState): Boolean =
    panelState.isVisible && panelState.offsetPx <= 0.5f

/**
 * One tap on the layer outside the panel: [clickOutside] may take it (returns true); otherwise
 * the panel is asked to close, unless it is already closing.
 */
internal suspend fun AwaitPointerEventScope.dismissOnClickOutside(
    coroutineScope: CoroutineScope,
    clickOutside: (() -> Boolean)?,
    panelState: DraggablePanelState,
    onDismissRequest: () -> Unit,
) {
    awaitFirstDown(requireUnconsumed = false)
    waitForUpOrCancellation() ?: return
    if (clickOutside?.invoke() == true) return
    if (panelState.isClosing) return
    coroutineScope.launch { onDismissRequest() }
}

/**
 * The portrait bottom sheet the episode panels open in. [content] gets a hide callback: it
 * animates the sheet out, then reports [onDismissRequest] and runs the given completion.
 */
@Composable
fun VerticalPanelSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MyukoTheme.colorScheme.bgColorPage,
    title: (@Composable () -> Unit)? = null,
    dismissible: Boolean = true,
    dragEnabled: Boolean = true,
    skipPartiallyExpanded: Boolean = true,
    fullscreen: Boolean = false,
    fullHeight: Boolean = false,
    scrollable: Boolean = false,
    content: @Composable ColumnScope.(hide: (onHidden: () -> Unit) -> Unit) -> Unit,
) {
    if (!visible) return
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = skipPartiallyExpanded,
        confirmValueChange = { dismissible || it != SheetValue.Hidden },
    )
    val scope = rememberCoroutineScope()
    val hide: (() -> Unit) -> Unit = { onHidden ->
        scope.launch {
            hideThenComplete(hideBlock = { sheetState.hide() }, onHide = onDismissRequest, onComplete = onHidden)
        }
    }
    MyukoModalBottomSheet(
        onDismissRequest = { if (dismissible) onDismissRequest() },
        modifier = modifier,
        sheetState = sheetState,
        containerColor = containerColor,
        dragHandle = if (dragEnabled) ({ DraggablePanelHandle(onDrag = {}, onDragEnd = {}) }) else null,
    ) {
        val bodyModifier = Modifier
            .fillMaxWidth()
            .let { if (fullscreen || fullHeight) it.fillMaxHeight() else it }
            .let { if (scrollable) it.verticalScroll(rememberScrollState()) else it }
        Column(modifier = bodyModifier) {
            if (title != null) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(bottom = MyukoTheme.paddings.large),
                    contentAlignment = Alignment.Center,
                ) { title() }
            }
            content(hide)
        }
    }
}

/** Rounded card the panel rows sit on. */
@Composable
fun PanelCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge)
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorContainer),
        content = content,
    )
}

/** The rows of a panel card, declared through [PanelCardItemsScope], one under the other. */
@Composable
internal fun PanelCardItems(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = MyukoTheme.paddings.huge),
    content: PanelCardItemsScope.() -> Unit,
) {
    val scope = PanelCardItemsScope().apply(content)
    Column(modifier = modifier.fillMaxWidth()) {
        scope.entries.forEach { entry ->
            Box(modifier = Modifier.fillMaxWidth().padding(contentPadding)) { entry() }
        }
    }
}

/** A row with a check mark at its end while [selected]. */
@Composable
fun PanelCheckRow(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = content)
        if (selected) {
            Icon(
                imageVector = AppIcons.check,
                contentDescription = null,
                modifier = Modifier.size(MyukoTheme.paddings.huge),
                tint = MyukoTheme.colorScheme.brandColor,
            )
        }
    }
}

/** Icon, title and an optional trailing part; the whole row takes [onClick]. */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    contentColor: Color = MyukoTheme.colorScheme.textAndIconColorPrimary,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val clickModifier = if (onClick != null) {
        Modifier.clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current, onClick = onClick)
    } else {
        Modifier
    }
    Row(
        modifier = clickModifier.then(modifier).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20f.dpValue()), tint = contentColor)
            Spacer(Modifier.width(MyukoTheme.paddings.medium))
            Text(text = title, color = contentColor, style = MyukoTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            trailing()
        }
    }
}

private fun Float.dpValue() = androidx.compose.ui.unit.Dp(this)

/** The small membership tag after a VIP-only quality; nothing when [text] is null. */
@Composable
fun MemberAccessLabel(text: String?, modifier: Modifier = Modifier) {
    if (text == null) return
    Text(
        text = text,
        modifier = modifier
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(MyukoTheme.colorScheme.brandColorContainer)
            .padding(horizontal = MyukoTheme.paddings.extraSmall),
        color = MyukoTheme.colorScheme.brandColor,
        style = MyukoTheme.typography.bodySmall,
    )
}

/** The sleep timer choices, in the order the panels list them. */
enum class SleepTimerOption(val label: String, val durationMs: Long?) {
    Off("不开启", null),
    EndOfEpisode("播完当前集", null),
    Minutes15("15分钟", 15 * 60_000L),
    Minutes30("30分钟", 30 * 60_000L),
    Minutes60("60分钟", 60 * 60_000L),
    Custom("自定义", null),
}
