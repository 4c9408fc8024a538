/*
 * Draws a horizontal seek bar with a track, a played fill, optional highlighted segments and a
 * thumb, and turns horizontal drags into seek commits. When no drag is active, the caller's
 * clamped progress is copied into draggingRatio. During a drag, pointer x divided by the measured
 * bar width drives draggingRatio and the drag direction. Releasing builds a ProgressSeekCommit,
 * stores it and passes it to onSeekTo. The stored commit holds the displayed position until its
 * lambda is called with that same commit. A LaunchedEffect sends a seek tip while dragging with a
 * positive duration and sends null otherwise; disposal also sends null.
 */
package com.yy.myuko.feature.videoplayer.ui.vertical

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressSeekCommit
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * 可拖动的播放进度条，拖动时通过 onSeekTipChanged 报告拖动提示，松手后通过 onSeekTo 提交跳转位置。
 */
@Composable
fun VerticalDraggableProgressBar(
    progress: Float,
    durationMs: Long,
    onSeekTo: (ProgressSeekCommit) -> Unit,
    onSeekTipChanged: (VerticalSeekTipState?) -> Unit = {},
    onPositionChanged: (Int) -> Unit = {},
    onDraggingChanged: (Boolean) -> Unit = {},
    thumbContent: (@Composable () -> Unit)? = null,
    thumbSize: Dp? = null,
    segments: List<LongRange> = emptyList(),
    segmentColor: Color = MyukoTheme.colorScheme.brandColor.copy(alpha = 0.45f),
    modifier: Modifier = Modifier,
) {
    // Starts at 1, and onSizeChanged keeps it at least 1, so the ratio divisions in the drag
    // handlers never divide by zero.
    var barWidthPx by remember { mutableFloatStateOf(1f) }
    var isDragging by remember { mutableStateOf(false) }
    var draggingRatio by remember { mutableFloatStateOf(progress.coerceIn(0f, 1f)) }
    var dragDirection by remember { mutableStateOf(DragDirection.Forward) }
    var committedSeek by remember { mutableStateOf<ProgressSeekCommit?>(null) }

    val clampedProgress = progress.coerceIn(0f, 1f)
    // Keyed on isDragging as well, so ending or cancelling a drag resets draggingRatio to the
    // caller's progress.
    LaunchedEffect(clampedProgress, isDragging) {
        if (!isDragging) {
            draggingRatio = clampedProgress
        }
    }

    val safeDuration = durationMs.coerceAtLeast(0L)
    val committed = committedSeek
    // Converts the pending commit back to a ratio, for example 30000 ms of 120000 ms gives 0.25;
    // with no positive duration it stays null instead of dividing by zero.
    val committedRatio = if (committed == null || safeDuration <= 0L) {
        null
    } else {
        (committed.positionMillis.toFloat() / safeDuration).coerceIn(0f, 1f)
    }
    // The live drag ratio wins, then a pending commit, then the caller's progress, so after
    // release the bar shows the seek target until that commit is cleared.
    val displayRatio = if (isDragging) {
        draggingRatio
    } else {
        committedRatio ?: clampedProgress
    }

    val totalTrackHeight = 2.dp
    val progressTint = if (isDragging) {
        MyukoTheme.colorScheme.brandColor
    } else {
        MyukoTheme.colorScheme.textAndIconColorAverage
    }
    val paddings = MyukoTheme.paddings
    // Custom thumb content always uses thumbSize, defaulting to mediumLarge; the plain thumb grows
    // from extraSmall to mediumLarge while dragging. The result is the full thumb size used by
    // requiredSize and the x offset math.
    val halfThumbHeight = verticalProgressThumbSize(
        isDragging = isDragging,
        hasThumbContent = thumbContent != null,
        mediumLarge = paddings.mediumLarge,
        extraSmall = paddings.extraSmall,
        thumbSize = thumbSize ?: paddings.mediumLarge,
    )
    val thumbHeight = halfThumbHeight
    // mediumLarge is passed as the track height, so a 24dp thumb with a 24dp mediumLarge gives 24
    // / 2 - 1 = 11dp, which pushes the thumb down from its bottom-aligned spot.
    val thumbYOffset = verticalProgressThumbOffsetY(halfThumbHeight, paddings.mediumLarge)

    // For example, a ratio of 0.5 with a 90000 ms duration previews 45000 ms; the result is
    // clamped to 0..safeDuration.
    val previewCurrentMs = (displayRatio * safeDuration).roundToLong().coerceIn(0L, safeDuration)
    val totalDurationText = remember(durationMs) {
        formatDurationMs(durationMs)
    }
    // Reformats only when the previewed millisecond value or the duration changes.
    val dragCurrentText = remember(previewCurrentMs, durationMs) {
        formatDurationMs(previewCurrentMs, durationMs)
    }

    // The formatted text is part of the key, so a new tip state is sent whenever the shown time or
    // direction changes during a drag.
    LaunchedEffect(isDragging, dragDirection, dragCurrentText, totalDurationText, durationMs) {
        if (isDragging && durationMs > 0L) {
            onSeekTipChanged(
                VerticalSeekTipState(
                    direction = dragDirection,
                    currentTimeText = dragCurrentText,
                    totalTimeText = totalDurationText,
                ),
            )
        } else {
            onSeekTipChanged(null)
        }
    }

    // Keyed on the callback, so swapping callbacks also sends null to the old one, and leaving
    // composition clears any tip still shown.
    DisposableEffect(onSeekTipChanged) {
        onDispose { onSeekTipChanged(null) }
    }

    // pointerInput(Unit) never restarts, so the gesture handlers read these wrappers to reach the
    // latest callbacks, duration and progress.
    val currentOnSeekTo by rememberUpdatedState(onSeekTo)
    val currentOnDraggingChanged by rememberUpdatedState(onDraggingChanged)
    val currentDurationMs by rememberUpdatedState(safeDuration)
    val currentProgress by rememberUpdatedState(clampedProgress)

    // The outer box is mediumLarge tall; its root-relative y is reported on every global
    // positioning pass.
    Box(
        modifier = modifier
            .height(paddings.mediumLarge)
            .onGloballyPositioned { coordinates ->
                // 上报进度条在根布局中的纵坐标
                onPositionChanged(coordinates.positionInRoot().y.roundToInt())
            }
            .onSizeChanged { size ->
                barWidthPx = size.width.toFloat().coerceAtLeast(1f)
            }
            .pointerInput(Unit) {
                // On start, the ratio jumps to the touch point, and direction compares it with the
                // caller's progress: starting at 0.3 while progress is 0.5 gives Backward. On end,
                // the ratio times duration is rounded into a commit. On cancel, nothing is
                // committed, and the effect above restores the caller's progress.
                detectDragGestures(
                    onDragStart = { offset ->
                        isDragging = true
                        currentOnDraggingChanged(true)
                        val startR = (offset.x / barWidthPx).coerceIn(0f, 1f)
                        dragDirection = if (startR >= currentProgress) {
                            DragDirection.Forward
                        } else {
                            DragDirection.Backward
                        }
                        draggingRatio = startR
                    },
                    onDragEnd = {
                        isDragging = false
                        currentOnDraggingChanged(false)
                        val target = ProgressSeekCommit(
                            (draggingRatio * currentDurationMs).roundToLong(),
                        ) { settled ->
                            if (committedSeek == settled) {
                                // Cleared only if the settling commit is still the current one, so
                                // a stale commit settling after a newer drag leaves the newer
                                // commit in place.
                                committedSeek = null
                            }
                        }
                        committedSeek = target
                        currentOnSeekTo(target)
                    },
                    onDragCancel = {
                        isDragging = false
                        currentOnDraggingChanged(false)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        val d = (change.position.x / barWidthPx).coerceIn(0f, 1f)
                        if (d > draggingRatio) {
                            // An unchanged x keeps the previous direction instead of flipping it.
                            dragDirection = DragDirection.Forward
                        } else if (d < draggingRatio) {
                            dragDirection = DragDirection.Backward
                        }
                        draggingRatio = d
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(paddings.mediumLarge)
                .align(Alignment.BottomCenter),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(totalTrackHeight)
                    .align(Alignment.BottomStart)
                    .clip(CircleShape)
                    .background(MyukoTheme.colorScheme.componentBorder),
            ) {
                // Fills displayRatio of the track width with the tint, beneath the segment canvas.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(displayRatio)
                        .fillMaxHeight()
                        .background(progressTint),
                )
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(totalTrackHeight)
                        .align(Alignment.BottomStart),
                ) {
                    // Without a positive duration, segment ratios cannot be computed, so no
                    // segments are drawn.
                    if (safeDuration <= 0L) {
                        return@Canvas
                    }
                    // Range 30000..60000 over 120000 ms spans 0.25 to 0.5 of the width; ends are
                    // clamped, and ranges that become empty or reversed are skipped.
                    segments.forEach { range ->
                        val start = (range.first.toFloat() / safeDuration).coerceIn(0f, 1f)
                        val end = (range.last.toFloat() / safeDuration).coerceIn(0f, 1f)
                        if (end <= start) {
                            return@forEach
                        }
                        drawRect(
                            color = segmentColor,
                            topLeft = Offset(x = size.width * start, y = 0f),
                            size = Size(
                                width = (size.width * (end - start)),
                                height = size.height,
                            ),
                        )
                    }
                }
            }
            // requiredSize lets the thumb exceed the parent's height. The x offset keeps the thumb
            // inside the bar: width 300px, thumb 40px and ratio 0.5 give 130px, and ratio 1 puts
            // its right edge at the bar's end.
            val thumbModifier = Modifier
                .requiredSize(thumbHeight)
                .align(Alignment.BottomStart)
                .offset {
                    // 按进度比例换算拇指的左边位置
                    IntOffset(
                        x = ((barWidthPx - thumbHeight.toPx()) * displayRatio).roundToInt(),
                        y = thumbYOffset.toPx().roundToInt(),
                    )
                }
            // Custom content is centered in the thumb box; otherwise a plain circle in the primary
            // text color is drawn.
            if (thumbContent != null) {
                Box(
                    modifier = thumbModifier,
                    contentAlignment = Alignment.Center,
                ) {
                    thumbContent()
                }
            } else {
                Box(
                    modifier = thumbModifier
                        .clip(CircleShape)
                        .background(MyukoTheme.colorScheme.textAndIconColorPrimary),
                )
            }
        }
    }
}

/**
 * Content presence takes precedence over drag state, so a custom thumb keeps one size throughout a
 * drag.
 */
fun verticalProgressThumbSize(
    isDragging: Boolean,
    hasThumbContent: Boolean,
    mediumLarge: Dp,
    extraSmall: Dp,
    thumbSize: Dp,
): Dp = when {
    hasThumbContent -> thumbSize
    isDragging -> mediumLarge
    else -> extraSmall
}

/** 拇指的纵向偏移：取拇指与轨道高度中较小者的一半，再减去 1dp。 */
fun verticalProgressThumbOffsetY(
    thumbHeight: Dp,
    trackHeight: Dp,
): Dp = (thumbHeight.coerceAtMost(trackHeight) / 2f) - 1.dp
