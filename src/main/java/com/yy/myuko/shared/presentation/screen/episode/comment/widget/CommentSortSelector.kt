/*
 * Renders a horizontal row of pill-shaped radio options for picking a sort order. The tapped pill
 * is highlighted at once, and the choice is reported to the caller two frames later.
 * CommentSortSelector fixes the options to the two comment sort types, while SortPillSelector is
 * generic over the option type. One pending-job holder is shared by every pill, so a new tap
 * cancels any earlier choice that has not yet been reported.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Minimum pill height; a larger text style can make the pill taller.
 */
private val SortPillHeight = 28.dp

/**
 * List order is display order from left to right; each pair holds the value passed to the callback
 * and the visible label.
 */
private val CommentSortOptions = listOf(
    CommentSortType.HOT to "热门",
    CommentSortType.NEW to "最新",
)

@Composable
fun CommentSortSelector(
    sortBy: CommentSortType,
    onSortByChange: (CommentSortType) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same as SortPillSelector's default padding except the bottom, which is extraSmall instead of
    // medium.
    SortPillSelector(
        options = CommentSortOptions,
        value = sortBy,
        onSelect = onSortByChange,
        modifier = modifier,
        values = PaddingValues(
            start = MyukoTheme.paddings.huge,
            top = MyukoTheme.paddings.large,
            end = MyukoTheme.paddings.huge,
            bottom = MyukoTheme.paddings.extraSmall,
        ),
    )
}

/**
 * Options are matched to the current value with ==, so T needs meaningful equality; two equal
 * options would both show as selected.
 */
@Composable
fun <T> SortPillSelector(
    options: List<Pair<T, String>>,
    value: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    values: PaddingValues = PaddingValues(
        start = MyukoTheme.paddings.huge,
        top = MyukoTheme.paddings.large,
        end = MyukoTheme.paddings.huge,
        bottom = MyukoTheme.paddings.medium,
    ),
) {
    // Keyed on value, so whenever the caller passes a different value the local highlight is
    // rebuilt from it and any local pick is dropped.
    val selected = remember(value) { mutableStateOf(value) }
    // This scope ends when the selector leaves composition, which cancels a pending job before
    // onSelect runs.
    val scope = rememberCoroutineScope()
    // 来回快速切换 tab 时，只保留最后一次选中；前一次尚未 commit 的 onSelect 被取消
    val pendingSelect = remember { mutableStateOf<Job?>(null) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .padding(values),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { (optionValue, title) ->
            val isSelected = optionValue == selected.value
            // Keyed by option so each pill keeps its own interaction source across recompositions.
            val interactionSource = remember(optionValue) { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .heightIn(min = SortPillHeight)
                    .clip(CircleShape)
                    .background(
                        color = if (isSelected) {
                            // 选中 item 用主色（brandColor, 10% 不透明度）当 bg
                            MyukoTheme.colorScheme.brandColor.copy(alpha = 0.1f)
                        } else {
                            MyukoTheme.colorScheme.bgColorSecondaryContainer
                        },
                    )
                    .selectable(
                        selected = isSelected,
                        interactionSource = interactionSource,
                        indication = LocalFocusRingOnlyIndication.current,
                        role = Role.RadioButton,
                        onClick = {
                            if (optionValue != selected.value) {
                                // 高亮立即满足，commit 推迟两帧
                                selected.value = optionValue
                                // Only the last tap before the commit reaches onSelect. For
                                // example, with value HOT, tapping NEW then HOT within two frames
                                // cancels the NEW job and calls onSelect(HOT) once, even though
                                // HOT is already the caller's value.
                                pendingSelect.value?.cancel()
                                pendingSelect.value = scope.launch {
                                    // Each call suspends until the next frame, so the new
                                    // highlight is drawn before the caller's work starts.
                                    withFrameNanos {}
                                    withFrameNanos {}
                                    onSelect(optionValue)
                                }
                            }
                        },
                    )
                    .padding(horizontal = MyukoTheme.paddings.large),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = title,
                    color = if (isSelected) {
                        // The label colour follows the same selection check as the background, so
                        // both change together.
                        MyukoTheme.colorScheme.brandColor
                    } else {
                        MyukoTheme.colorScheme.textAndIconColorAverage
                    },
                    style = MyukoTheme.typography.bodySmall,
                )
            }
        }
    }
}
