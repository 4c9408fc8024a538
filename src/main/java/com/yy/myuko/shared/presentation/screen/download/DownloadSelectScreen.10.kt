/*
 * Builds parts of the episode download selection screen: a row showing the chosen playback source,
 * helpers that describe an episode and route a tap to an action, a drag gesture that selects or
 * clears a range of episode cells, and a once-per-second countdown to local midnight. The drag
 * modifier relies on the caller passing every cell's bounds in root coordinates, plus the current
 * selection. It reports the anchor cell, the cell under the pointer and an add-or-remove flag to a
 * callback, which is expected to update the selection.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowDownSmall
import com.yy.myuko.shared.presentation.widget.SingleText
import kotlin.ranges.coerceAtLeast
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Only the title-and-arrow group on the right is clickable, so tapping the label does nothing,
 * while tapping the group dispatches TogglePlaySourcePanel.
 */
@Composable
private fun SourceBar(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit
) {
    val spacing = MyukoTheme.paddings
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = spacing.small),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SingleText(
            "播放源选择：",
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium
        )
        Row(
            modifier = Modifier.clickable(indication = LocalFocusRingOnlyIndication.current, interactionSource = null) { onAction(DownloadSelectAction.TogglePlaySourcePanel) },
            horizontalArrangement = Arrangement.spacedBy(spacing.extraSmall),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SingleText(
                state.selectedSourceTitle,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodyMedium
            )
            Icon(
                imageVector = AppIcons.arrowDownSmall,
                contentDescription = "选择播放源",
                modifier = Modifier.size(spacing.huge),
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary
            )
        }
    }
}

/**
 * The checks run in a fixed order: unsupported format, then no available source, then a rejection
 * reason, and only then the download status. An item that is both unsupported and rejected
 * therefore reads as the format message, and the selected suffix is added after whichever text
 * won.
 */
private fun buildEpisodeDescription(
    item: DownloadEpisodeUiItem,
    status: EpisodeDownloadStatus,
    isSelected: Boolean
): String = buildString {
    append(item.name)
    append('，')
    append(
        when {
            item.ijkUnsupported -> "当前设备不支持此格式下载"
            !item.sourceAvailable -> "当前播放源无可用来源"
            item.rejectionReason != null -> "本次不可下载"
            else -> downloadStatusText(status)
        }
    )
    if (isSelected) {
        append("，已选择")
    }
}

/**
 * Multi-select takes priority, so even a downloaded episode is toggled rather than played there;
 * outside it, Downloaded plays and every other status requests a download.
 */
private fun dispatchEpisodeClick(
    state: DownloadSelectState,
    item: DownloadEpisodeUiItem,
    onAction: (DownloadSelectAction) -> Unit
) {
    when {
        state.isMultiSelect -> onAction(DownloadSelectAction.ToggleEpisodeSelection(item.episodeNumber))
        state.getEpisodeStatus(item.episodeNumber) == EpisodeDownloadStatus.Downloaded ->
            onAction(DownloadSelectAction.PlayDownloadedEpisode(item.episodeNumber))
        else -> onAction(DownloadSelectAction.RequestDownload(item.episodeNumber))
    }
}

/**
 * When disabled, the receiver comes back unchanged, so no pointer handler is attached; the
 * updated-state holders let the pointerInput block, keyed only on enabled, read the latest rects,
 * selection and callback without restarting.
 */
private fun Modifier.dragSelectEpisodes(
    enabled: Boolean,
    rects: Map<Int, Rect>,
    selectedEpisodes: Set<Int>,
    onDragSelect: (Int, Int, Boolean) -> Unit
): Modifier {
    if (!enabled) return this
    return composed {
        var layoutOffset by remember { mutableStateOf(Offset.Zero) }
        val selectedEpisodesState = rememberUpdatedState(selectedEpisodes)
        val rectsState = rememberUpdatedState(rects)
        val onDragSelectState = rememberUpdatedState(onDragSelect)

        onGloballyPositioned { coordinates ->
            layoutOffset = coordinates.positionInRoot()
        }.pointerInput(enabled) {
            // Per-gesture state is reset on every press and again after release.
            var anchor: Int? = null
            var mode: Boolean? = null
            var baseline: Set<Int> = emptySet()

            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                // Episode rects are in root coordinates, pointer positions are local to this node.
                anchor = episodeAt(rectsState.value, down.position + layoutOffset)
                mode = null
                // The selection is snapshotted at press time because the callback changes the live
                // selection while the drag is in progress.
                baseline = selectedEpisodesState.value
                down.consume()

                while (true) {
                    val event = awaitPointerEvent()
                    // The loop ends when the tracked pointer lifts or disappears from the event.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break

                    // A press outside every cell leaves no anchor, so all moves are ignored until
                    // release.
                    val dragAnchor = anchor ?: continue
                    val current = episodeAt(rectsState.value, change.position + layoutOffset) ?: continue
                    // While the pointer stays on its anchor cell, the mode is not fixed yet and
                    // onDragSelect is never called, so a plain press never selects a range.
                    if (current == dragAnchor && mode == null) continue
                    // True means add: if anchor 3 was unselected at press, dragging onto 6 calls
                    // onDragSelect(3, 6, true). The mode then stays fixed for the whole gesture,
                    // even when the pointer returns to cell 3.
                    val nextMode = mode ?: (!baseline.contains(dragAnchor)).also {
                        mode = it
                    }
                    onDragSelectState.value(dragAnchor, current, nextMode)
                    change.consume()
                }

                anchor = null
                mode = null
                baseline = emptySet()
            }
        }
    }
}

/**
 * Returns the first entry, in map iteration order, whose rect contains the point, or null when
 * none does.
 */
private fun episodeAt(rects: Map<Int, Rect>, position: Offset): Int? {
    return rects.entries.firstOrNull { (_, rect) ->
        rect.contains(position)
    }?.key
}

/**
 * For example, 3725 gives 01:02:05, negative input clamps to 00:00:00, and hours do not wrap, so
 * 360000 seconds gives 100:00:00.
 */
fun formatCountdown(totalSeconds: Long): String {
    val safeSeconds = totalSeconds.coerceAtLeast(0L)
    val hours = safeSeconds / 3600L
    val minutes = safeSeconds % 3600L / 60L
    val seconds = safeSeconds % 60L
    return listOf(hours, minutes, seconds)
        .joinToString(":") { it.toString().padStart(2, '0') }
}

@Composable
private fun rememberEndOfDayCountdown(): String {
    // The initial value is computed right away, so the first frame already shows the countdown
    // before the effect runs.
    val countdown = remember {
        androidx.compose.runtime.mutableStateOf(formatCountdown(secondsUntilEndOfDay()))
    }
    LaunchedEffect(Unit) {
        while (true) {
            // Each tick recomputes from the clock instead of decrementing, so lag in delay never
            // builds up; the loop stops when this composable leaves composition.
            countdown.value = formatCountdown(secondsUntilEndOfDay())
            delay(1_000L)
        }
    }
    return countdown.value
}

/**
 * Uses the first instant of the next local date, so days with a clock shift are counted correctly;
 * for example, 23:59:30 local time gives 30, and the result never drops below zero.
 */
fun secondsUntilEndOfDay(
    now: Instant = Clock.System.now(),
    timeZone: TimeZone = TimeZone.currentSystemDefault()
): Long {
    val today = now.toLocalDateTime(timeZone).date
    val nextDayStart = today.plus(1, DateTimeUnit.DAY).atStartOfDayIn(timeZone)
    return (nextDayStart - now).inWholeSeconds.coerceAtLeast(0L)
}
