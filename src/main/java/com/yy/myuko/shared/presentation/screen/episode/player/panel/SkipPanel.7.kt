package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.outroSliderRange
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

// Lays out the current position row and the intro and outro range editors.
// A change of [draftResetKey] discards the uncommitted slider drafts.
@Composable
internal fun SkipSettingsContent(
    configuration: SkipConfiguration,
    isCompleteControl: Boolean,
    onConfigurationUpdate: (SkipConfigurationUpdate) -> Unit,
    modifier: Modifier = Modifier,
    draftResetKey: Long = 0L,
    currentPositionMs: () -> Long = { 0L },
    durationMs: Long = 0,
    unavailableActionReason: (() -> Unit)? = null,
) {
    // The reason callback reaches the editors only when full control is on and skipping is off. In
    // every other case they get null.
    val disabledAction = if (isCompleteControl && !configuration.isEnabled) unavailableActionReason else null

    // The draft is keyed on the committed intro bounds and draftResetKey. A new configuration or a
    // new key rebuilds it from the saved values, which drops any drag still in progress.
    val committedIntroDraft = remember(
        configuration.introStartSeconds,
        configuration.introEndSeconds,
        draftResetKey,
    ) { SkipRangeDraft(configuration.introStartSeconds.toFloat()..configuration.introEndSeconds.toFloat()) }
    // Integer division truncates, so 90_500 ms gives 90 seconds and anything under 1_000 ms gives
    // 0.
    val durationSeconds = (durationMs / 1_000L).toInt()
    // durationSeconds is also a key because the outro slider range comes from the duration. Once
    // the duration becomes known, the draft is rebuilt against it.
    val committedOutroDraft = remember(
        configuration.outroEndSecondsBeforeEnd,
        configuration.outroStartSecondsBeforeEnd,
        draftResetKey,
        durationSeconds,
    ) { SkipRangeDraft(configuration.outroSliderRange(durationSeconds)) }
    // The same border colour is used as the background of both cards.
    val dividerColor = MyukoTheme.colorScheme.componentBorder

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.small)
                .background(dividerColor)
                .padding(MyukoTheme.paddings.large),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "当前播放位置",
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
            )
            SkipCurrentPositionText(
                currentPositionMs = currentPositionMs,
                durationMs = durationMs,
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.small)
                .background(dividerColor)
                .semantics { 
                    applyRangeSemantics() 
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SkipRangeEditor(
                title = "片头时长",
                startSeconds = committedIntroDraft.value.start.roundToInt(),
                endSeconds = committedIntroDraft.value.endInclusive.roundToInt(),
                range = committedIntroDraft.value,
                isEnabled = isCompleteControl && configuration.isEnabled,
                durationMs = durationMs,
                durationSeconds = durationMs.durationSecondsOrDefault(),
                onRangeValueChange = committedIntroDraft::update,
                onRangeValueChangeFinished = { 
                    applyConfirmedRange(
                        draft = committedIntroDraft,
                        onConfigurationUpdate = onConfigurationUpdate,
                        commit = { start, end -> introRangeUpdate(start..end, true) },
                        durationMs = durationMs,
                    ) 
                },
                onStartTimestampTap = {
                    handleSetSkipStart(
                        currentPositionMs = currentPositionMs,
                        durationMs = durationMs,
                        isCompleteControl = isCompleteControl,
                        configuration = configuration,
                        onConfigurationUpdate = onConfigurationUpdate,
                        otherSeconds = configuration.introEndSeconds,
                        commit = { start -> introRangeUpdate(start..configuration.introEndSeconds, true) },
                    )
                },
                onEndTimestampTap = {
                    handleSetSkipEnd(
                        currentPositionMs = currentPositionMs,
                        durationMs = durationMs,
                        isCompleteControl = isCompleteControl,
                        configuration = configuration,
                        onConfigurationUpdate = onConfigurationUpdate,
                        otherSeconds = configuration.introStartSeconds,
                        commit = { end -> introRangeUpdate(configuration.introStartSeconds..end, true) },
                    )
                },
                unavailableActionReason = disabledAction,
            )
            SkipRangeEditor(
                title = "片尾时长",
                startSeconds = committedOutroDraft.value.start.roundToInt(),
                endSeconds = committedOutroDraft.value.endInclusive.roundToInt(),
                range = committedOutroDraft.value,
                isEnabled = isCompleteControl && configuration.isEnabled,
                durationMs = durationMs,
                durationSeconds = durationMs.durationSecondsOrDefault(),
                onRangeValueChange = committedOutroDraft::update,
                onRangeValueChangeFinished = { 
                    applyConfirmedRange(
                        draft = committedOutroDraft,
                        onConfigurationUpdate = onConfigurationUpdate,
                        commit = { start, end -> outroRangeUpdate(start..end, true) },
                        durationSeconds = durationSeconds,
                    ) 
                },
                onStartTimestampTap = {
                    handleSetSkipStart(
                        currentPositionMs = currentPositionMs,
                        durationMs = durationMs,
                        isCompleteControl = isCompleteControl,
                        configuration = configuration,
                        onConfigurationUpdate = onConfigurationUpdate,
                        otherSeconds = configuration.outroEndSecondsBeforeEnd,
                        commit = { start -> outroRangeUpdate(start..configuration.outroEndSecondsBeforeEnd, true) },
                    )
                },
                onEndTimestampTap = {
                    handleSetSkipEnd(
                        currentPositionMs = currentPositionMs,
                        durationMs = durationMs,
                        isCompleteControl = isCompleteControl,
                        configuration = configuration,
                        onConfigurationUpdate = onConfigurationUpdate,
                        otherSeconds = configuration.outroStartSecondsBeforeEnd,
                        commit = { end -> outroRangeUpdate(configuration.outroStartSecondsBeforeEnd..end, true) },
                    )
                },
                unavailableActionReason = disabledAction,
            )
        }
    }
}

/**
 * roundToInt rounds halves toward positive infinity, so 4.5 is stored as 5 and 4.4 as 4.
 */
private fun introRangeUpdate(
    range: ClosedFloatingPointRange<Float>,
    isEnabled: Boolean,
) = SkipConfigurationUpdate.IntroRange(
    startSeconds = range.start.roundToInt(),
    endSeconds = range.endInclusive.roundToInt(),
    isEnabled = isEnabled,
)

/**
 * Outro bounds stay as seconds before the end of the episode. Rounding is the only change made to
 * them.
 */
private fun outroRangeUpdate(
    range: ClosedFloatingPointRange<Float>,
    isEnabled: Boolean,
): SkipConfigurationUpdate {
    val newStart = range.start.roundToInt()
    val newEnd = range.endInclusive.roundToInt()
    return SkipConfigurationUpdate.OutroRange(
        startSecondsBeforeEnd = newStart,
        endSecondsBeforeEnd = newEnd,
        isEnabled = isEnabled,
    )
}

/**
 * For example, 125_000 ms gives 125, while 0 ms or 999 ms both give the default.
 */
private fun Long.durationSecondsOrDefault(): Int =
    (this / 1_000L).toInt().takeIf { it > 0 } ?: SkipEditorDefaultDurationSeconds

// ── Accessibility ─────────────────────────────────────────────────

private fun SemanticsPropertyReceiver.applyRangeSemantics() {
    // The range card always reports this fixed state description to accessibility services.
    stateDescription = "已加载"
}
