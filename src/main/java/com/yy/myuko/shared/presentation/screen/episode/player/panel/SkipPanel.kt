package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding
import com.yy.myuko.shared.presentation.widget.universalButtonColors
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.common_done
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.selection.toggleable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.res.icon.PlaySkip
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.clearAndSetSemantics
import kotlin.ranges.ClosedFloatingPointRange
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import com.yy.myuko.shared.presentation.screen.episode.model.outroSliderRange
import kotlin.math.roundToInt
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint
import com.yy.myuko.shared.presentation.screen.episode.model.outroRangeUpdateFromSlider


private val SkipPanelCloseButtonSize = 32.dp
private val LandscapeSkipPanelBottomControllerReserve = 104.dp
private val SkipPanelScrollFadeHeight = 24.dp
private val SkipSettingsLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)


// Remembers the user's scroll offset and restores it when the viewport's max scroll changes.
@Composable
private fun KeepUserScrollAcrossViewportChanges(scrollState: ScrollState) {
    // Keyed on scrollState, so a new state starts again from 0.
    var userScroll by remember(scrollState) { mutableIntStateOf(0) }
    LaunchedEffect(scrollState) {
        snapshotFlow { scrollState.value }.collect { value ->
            userScroll = value
        }
    }
    val maxScroll = scrollState.maxValue
    // Keyed on maxScroll, so this runs again each time the viewport or content size changes.
    LaunchedEffect(scrollState, maxScroll) {
        // Capped at the current max, so the target never exceeds the range. For example, a saved
        // offset of 300 with a max of 200 gives a target of 200.
        val target = userScroll.coerceAtMost(maxScroll)
        // Only scrolls forward: a position already at or past the target is left alone. Nothing
        // happens while the content fits and max is 0.
        if (maxScroll > 0 && scrollState.value < target) {
            scrollState.scrollTo(target)
        }
    }
}

@Composable
private fun SkipCurrentPositionText(
    positionMs: () -> Long,
    durationMs: Long
) {
    val bodySmall = MyukoTheme.typography.bodySmall
    // A duration of zero or less is passed as null.
    Text(
        text = formatDurationMs(positionMs(), durationMs.takeIf { it > 0 }),
        style = bodySmall.copy(lineHeight = 20.sp),
        color = MyukoTheme.colorScheme.brandColor
    )
}

@Composable
private fun SkipLocateButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val ci = MyukoTheme.colorScheme
    // The border colour is switched by enabled here, because outlinedButtonColors does not set the
    // border.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = MyukoTheme.shapes.small,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = ci.brandColor,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = ci.textAndIconColorDisabled
        ),
        border = BorderStroke(1.dp, if (enabled) ci.brandColor else ci.textAndIconColorDisabled),
        contentPadding = smallButtonContentPadding
    ) {
        // The tint reads LocalContentColor, so the icon follows the enabled or disabled content
        // colour. It has no description because the text beside it labels the button.
        Icon(
            imageVector = SkipLocateIcon,
            contentDescription = null,
            modifier = Modifier
                .size(14.dp)
                .testTag("skip_locate_icon"),
            tint = LocalContentColor.current
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text, color = LocalContentColor.current, style = MyukoTheme.typography.labelLarge)
    }
}

@Composable
fun SkipDoneButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = MyukoTheme.shapes.small,
        colors = universalButtonColors,
        contentPadding = smallButtonContentPadding
    ) {
        Text(stringResource(Res.string.common_done))
    }
}

private val SkipLocateIconSize = 14.dp
private val SkipLocateIconGap = 4.dp



/**
 * 跳过点的起点/终点定位按钮行。
 */
@Composable
fun SkipLocateButtonRow(
    pointName: String,
    isEnabled: Boolean,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        SkipLocateButton(
            text = skipLocateButtonText(pointName, true),
            enabled = isEnabled,
            onClick = onLocateStart,
        )
        SkipLocateButton(
            text = skipLocateButtonText(pointName, false),
            enabled = isEnabled,
            onClick = onLocateEnd,
        )
    }
}

/**
 * 提供跳过片头/片尾侧边抽屉面板。
 */
@Composable
fun SkipPanel(
    onDismiss: () -> Unit,
    configuration: SkipConfiguration,
    isConfigurationLoaded: Boolean,
    onUpdateConfiguration: (SkipConfigurationUpdate) -> Unit,
    panelRevision: Long = 0L,
    getCurrentPositionMs: () -> Long = { 0L },
    currentDurationMs: Long = 0L,
    isPlayerControllerVisible: Boolean = false,
    onTipClick: (() -> Unit)? = null,
) {
    val toaster = LocalToaster.current
    val controller = LocalPlayerTipController.current
    val handleTipClick = onTipClick ?: {
        // 有提示宿主时走播放器内提示，否则退回 Toast。
        if (controller.hasHost) {
            controller.show(text = "请先开启跳过片头/尾")
        } else {
            toaster.show("请先开启跳过片头/尾")
        }
    }
    val scrollState = rememberScrollState()
    KeepUserScrollAcrossViewportChanges(scrollState)
    // 底部控制条显示时为它预留空间。
    val controllerBarReserve = if (isPlayerControllerVisible) LandscapeSkipPanelBottomControllerReserve else 0.dp
    SideSheetLayout(
        visible = false,
        onDismissRequest = onDismiss,
        slotBottomInset = controllerBarReserve,
    ) {
        OnDarkSurface {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = MyukoTheme.paddings.colossal + MyukoTheme.paddings.extraColossal),
            contentAlignment = Alignment.TopStart,
        ) {
            // 面板贴右、满高。
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth(0.73f)
                    .fillMaxHeight()
                    .padding(top = MyukoTheme.paddings.huge),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SkipPanelHeader(
                    checked = configuration.isEnabled,
                    enabled = isConfigurationLoaded,
                    onCheckedChange = { enabled ->
                        onUpdateConfiguration(SkipConfigurationUpdate.Enabled(enabled))
                    },
                    onCloseClick = onDismiss,
                )
                SkipSettingsContent(
                    configuration = configuration,
                    isCompleteControl = isConfigurationLoaded,
                    onConfigurationUpdate = onUpdateConfiguration,
                    modifier = Modifier
                        .weight(1f)
                        .scrollEdgeFade(scrollState, SkipPanelScrollFadeHeight)
                        .verticalScroll(scrollState)
                        .padding(vertical = MyukoTheme.paddings.medium),
                    draftResetKey = panelRevision,
                    currentPositionMs = getCurrentPositionMs,
                    durationMs = currentDurationMs,
                    unavailableActionReason = handleTipClick,
                )
            }
        }
        }
    }
}


/**
 * Shared by the close button and the toggle row's minimum height, so both keep the same height.
 */

@Composable
private fun SkipPanelCloseButton(
    onClick: () -> Unit
) {
    // Kept across recompositions so the focus indication is tied to the same interaction stream.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    // The icon is pinned to the end and then pushed outward by a small padding. The offset moves
    // only the drawing, so the 32dp tap target is unchanged while the glyph sits nearer the edge.
    Box(
        modifier = Modifier
            .size(SkipPanelCloseButtonSize)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalFocusRingOnlyIndication.current,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = "完成" },
        contentAlignment = Alignment.CenterEnd
    ) {
        // Decorative, because the Box already sets the spoken label.
        Icon(
            imageVector = AppIcons.closeSmall,
            contentDescription = null,
            modifier = Modifier
                .offset(x = MyukoTheme.paddings.small)
                .size(MyukoTheme.paddings.giant),
            tint = MyukoTheme.colorScheme.textAndIconColorAnti
        )
    }
}

@Composable
private fun SkipPanelHeader(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onCloseClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "片头片尾面板标题区" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole row is the tap target for the switch, not just the indicator. When
            // `enabled` is false, taps do nothing and `onCheckedChange` is never called.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = SkipPanelCloseButtonSize)
                    .semantics { contentDescription = "自动跳过片头片尾" }
                    .toggleable(
                        value = checked,
                        enabled = enabled,
                        role = Role.Switch,
                        onValueChange = onCheckedChange
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = AppIcons.PlaySkip,
                    contentDescription = null,
                    modifier = Modifier.size(MyukoTheme.paddings.huge),
                    tint = MyukoTheme.colorScheme.textAndIconColorAnti
                )
                Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
                Text(
                    text = "跳过片头/尾",
                    color = MyukoTheme.colorScheme.textAndIconColorAnti,
                    style = MyukoTheme.typography.bodyMedium.copy(
                        lineHeight = 20.sp
                    )
                )
                // Takes up the leftover width so the indicator stays at the row's end whatever the
                // label length.
                Spacer(modifier = Modifier.weight(1f))
                // Drawing only. The checked state is exposed through the row's Switch role.
                SkipToggleIndicator(
                    checked,
                    enabled
                )
            }
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
            SkipPanelCloseButton(onClick = onCloseClick)
        }
        // Sits outside the toggle row, so tapping the hint does not flip the switch.
        Text(
            text = "配置后将在下次观看时生效",
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.labelLarge.copy(
                lineHeight = 20.sp
            )
        )
    }
}


@Composable
private fun SkipPanelLocateButton(
  label: String,
  selected: Boolean,
  onClick: () -> Unit,
  onAltClick: (() -> Unit)? = null,
  modifier: Modifier = Modifier,
) {
  val tokens = MyukoTheme.colorScheme
  // Dropping the minimum interactive size to zero removes Material's enforced touch-target
  // padding, so the 32dp minimum height is what actually sizes the button.
  CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
    // When not selected, a click goes to onAltClick; with no alt handler the button is disabled,
    // so the empty lambda never runs.
    OutlinedButton(
      onClick = if (selected) onClick else onAltClick ?: { },
      modifier = modifier.heightIn(min = 32.dp),
      enabled = selected || onAltClick != null,
      shape = CircleShape,
      colors =
        ButtonDefaults.outlinedButtonColors(
          containerColor = Color.Transparent,
          contentColor = if (selected) tokens.brandColor else tokens.brandColorActive,
          disabledContainerColor = Color.Transparent,
          disabledContentColor = tokens.brandColorActive,
        ),
      border =
        BorderStroke(
          1.dp,
          if (selected) tokens.brandColor else tokens.brandColorBorder,
        ),
      contentPadding =
        PaddingValues(
          horizontal = MyukoTheme.paddings.medium,
          vertical = MyukoTheme.paddings.extraSmall,
        ),
    ) {
      // The icon is decorative because the label text carries the meaning.
      Icon(
        imageVector = SkipLocateIcon,
        contentDescription = null,
        modifier = Modifier
          .size(14.dp)
          .testTag("skip_locate_icon"),
        tint = LocalContentColor.current,
      )
      Spacer(modifier = Modifier.width(4.dp))
      // Up to two lines lets a long label wrap inside a narrow button instead of being cut off.
      Text(
        text = label,
        color = LocalContentColor.current,
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = MyukoTheme.typography.labelLarge,
      )
    }
  }
}


/**
 * Trim.None keeps the full 20.sp line height above the first line and below the last, so the
 * caption and the count in the same row line up.
 */

@Composable
private fun SkipPanelLocateButtonPair(
    leadingLabel: String,
    trailingLabel: String,
    enabled: Boolean,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
    onAddTrailing: (() -> Unit)?,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Both buttons share the same modifier and secondary callback.
        val buttonPair: @Composable (Modifier) -> Unit = { itemModifier ->
            SkipPanelLocateButton(
                label = leadingLabel,
                selected = enabled,
                onClick = onLocateStart,
                onAltClick = onAddTrailing,
                modifier = itemModifier,
            )
            SkipPanelLocateButton(
                label = trailingLabel,
                selected = enabled,
                onClick = onLocateEnd,
                onAltClick = onAddTrailing,
                modifier = itemModifier,
            )
        }
        val buttonSpacing = MyukoTheme.paddings.medium
        // Below 386.dp the two buttons stack vertically, each at full width.
        val canShowInline = maxWidth >= 386.dp
        if (canShowInline) {
            // Two button widths plus one gap fill the row exactly: with a 400.dp width and a 16.dp
            // gap, each button is 192.dp.
            val buttonWidth = (maxWidth - buttonSpacing) / 2
            Row(horizontalArrangement = Arrangement.spacedBy(buttonSpacing)) {
                buttonPair(Modifier.width(buttonWidth))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)) {
                buttonPair(Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun SkipRangeEditor(
    tabLabel: String,
    committedStartSec: Int,
    committedEndSec: Int,
    rangeSec: ClosedFloatingPointRange<Float>,
    editorEnabled: Boolean,
    durationMs: Long,
    totalSec: Int,
    onRangeChange: (ClosedFloatingPointRange<Float>) -> Unit,
    onRangeChangeEnd: () -> Unit,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
    onAddTailLocateStart: (() -> Unit)? = null,
) {
    // A total of zero or less becomes 1, so the slider range 0..1 is never empty and the end label
    // shows at least one second.
    val safeTotalSec = totalSec.coerceAtLeast(1)
    // Both thumbs are clamped into 0..safeTotalSec, so a stored range past the media length pins
    // at the end.
    val sliderStart = rangeSec.start.coerceIn(0f, safeTotalSec.toFloat())
    val sliderEnd = rangeSec.endInclusive.coerceIn(0f, safeTotalSec.toFloat())
    val sliderRange = sliderStart..sliderEnd
    val primary = MyukoTheme.colorScheme.textAndIconColorAnti
    val secondary = MyukoTheme.colorScheme.textAndIconColorSecondary
    val captionStyle = MyukoTheme.typography.bodySmall.copy(
        lineHeight = 20.sp,
        lineHeightStyle = SkipSettingsLineHeightStyle,
    )
    val countStyle = MyukoTheme.typography.labelLarge.copy(
        lineHeight = 20.sp,
        lineHeightStyle = SkipSettingsLineHeightStyle,
    )
    // Only a trailing "时长" is stripped, so the captions and button texts read "…时间"; labels
    // without it pass through unchanged.
    val safeTabLabel = tabLabel.removeSuffix("时长")
    // If the end is before the start, the length is zero, and a zero length counts as unset.
    val durationSec = (committedEndSec - committedStartSec).coerceAtLeast(0)
    val isUnset = durationSec == 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                // The semantics label uses the unstripped tabLabel.
                contentDescription = "$tabLabel 设置卡片"
            }
            .padding(
                start = MyukoTheme.paddings.large,
                top = MyukoTheme.paddings.large,
                end = MyukoTheme.paddings.large,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                modifier = Modifier.padding(end = MyukoTheme.paddings.medium),
                text = if (isUnset) {
                    "${safeTabLabel}时间 (未设置)"
                } else {
                    "${safeTabLabel}时间 (${formatDurationMs(committedStartSec * 1000L)}-${formatDurationMs(committedEndSec * 1000L)})"
                },
                color = primary,
                style = captionStyle,
            )
            Text(
                text = if (isUnset) {
                    "最长05:00"
                } else {
                    "${formatDurationMs(durationSec * 1000L)}/最长05:00"
                },
                color = secondary,
                style = countStyle,
            )
        }

        SkipPanelLocateButtonPair(
            leadingLabel = skipLocateButtonText(safeTabLabel, true),
            trailingLabel = skipLocateButtonText(safeTabLabel, false),
            enabled = editorEnabled && durationMs > 0,
            onLocateStart = onLocateStart,
            onLocateEnd = onLocateEnd,
            onAddTrailing = onAddTailLocateStart.takeIf { !editorEnabled && durationMs > 0 },
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = formatDurationMs(0L),
                color = secondary,
                style = countStyle,
            )
            // The box takes all width between the two time labels and is at least 48.dp tall.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                SkipRangeSlider(
                    range = sliderRange,
                    enabled = editorEnabled,
                    rangeStart = safeTotalSec,
                    rangeEnd = 0,
                    activeColor = MyukoTheme.colorScheme.brandColor,
                    trackColor = MyukoTheme.colorScheme.textAndIconColorDisabled,
                    tickColor = MyukoTheme.colorScheme.textAndIconColorAnti,
                )
                // This is declared after the slider, so it sits on top, and matchParentSize makes
                // it take gestures over the same area as the drawn track.
                SkipRangeSliderInteraction(
                    range = sliderRange,
                    enabled = editorEnabled,
                    rangeStart = safeTotalSec,
                    rangeEnd = 0,
                    onValueChange = onRangeChange,
                    onValueChangeFinished = onRangeChangeEnd,
                    modifier = Modifier
                        .matchParentSize()
                        .semantics(mergeDescendants = false) {
                            contentDescription = "$tabLabel 范围"
                        },
                )
            }
            Text(
                text = formatDurationMs(safeTotalSec * 1000L),
                color = secondary,
                style = countStyle,
            )
        }
    }
}


/**
 * Both sliders share these sizes, so the drag targets line up with the drawn ticks and track.
 */
private const val SkipSliderThumbWidth = 6
private const val SkipSliderHandleHeight = 12
private const val SkipSliderTrackHeight = 4
private const val DisabledSliderAlpha = 0.46f

@Composable
internal fun SkipRangeSlider(
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    rangeStart: Int = 300,
    rangeEnd: Int = 0,
    activeColor: Color,
    trackColor: Color,
    tickColor: Color,
    modifier: Modifier = Modifier,
) {
    // When disabled, each colour's own alpha is scaled rather than the whole canvas, so
    // translucent inputs stay proportionally fainter.
    val displayAlpha = if (enabled) 1f else DisabledSliderAlpha
    val displayTrackColor = trackColor.copy(alpha = trackColor.alpha * displayAlpha)
    val displayActiveColor = activeColor.copy(alpha = activeColor.alpha * displayAlpha)
    val displayTickColor = tickColor.copy(alpha = tickColor.alpha * displayAlpha)
    // Semantics are cleared because this canvas only draws; input and accessibility come from
    // SkipRangeSliderInteraction.
    val displayModifier = modifier.fillMaxWidth().height(SkipSliderHandleHeight.dp).clearAndSetSemantics {}
    Canvas(modifier = displayModifier) {
        val thumbWidthPx = SkipSliderThumbWidth.dp.toPx()
        val trackHeightPx = SkipSliderTrackHeight.dp.toPx()
        val trackTopY = center.y - trackHeightPx / 2f
        // Thumb centres are inset by half a thumb width so both ends stay inside the canvas. With
        // a 200px width and a 12px thumb, the usable width is 188, the inset is 6, and a 0.5
        // fraction lands at x = 100.
        val usableDrawWidth = size.width - thumbWidthPx
        val thumbCenterInset = thumbWidthPx / 2f
        // The arguments must stay in the same order as in SkipRangeSliderInteraction, or the drawn
        // positions will drift from the drag positions.
        val (sliderMinValue, sliderMaxValue) = skipSliderScale(rangeEnd, rangeStart)
        val valueRange = sliderMaxValue - sliderMinValue
        // Values outside the scale are clamped so they draw at the track ends.
        val fractionStart = ((range.start - sliderMinValue) / valueRange).coerceIn(0f, 1f)
        val fractionEnd = ((range.endInclusive - sliderMinValue) / valueRange).coerceIn(0f, 1f)
        val startX = thumbCenterInset + usableDrawWidth * fractionStart
        val endX = thumbCenterInset + usableDrawWidth * fractionEnd
        val trackCornerRadius = CornerRadius(trackHeightPx / 2f, trackHeightPx / 2f)
        drawRoundRect(
            color = displayTrackColor,
            topLeft = Offset(thumbCenterInset, trackTopY),
            size = Size(usableDrawWidth, trackHeightPx),
            cornerRadius = trackCornerRadius,
        )
        drawRoundRect(
            color = displayActiveColor,
            topLeft = Offset(startX, trackTopY),
            size = Size(endX - startX, trackHeightPx),
            cornerRadius = trackCornerRadius,
        )
        // Ticks fill the full handle height, so they stand above the thinner track.
        listOf(startX, endX).forEach { thumbCenterX ->
            drawRoundRect(
                color = displayTickColor,
                topLeft = Offset(thumbCenterX - thumbWidthPx / 2f, 0f),
                size = Size(thumbWidthPx, size.height),
                cornerRadius = CornerRadius(thumbWidthPx / 2f, thumbWidthPx / 2f),
            )
        }
    }
}

// Fully transparent slider that only takes the drag input.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SkipRangeSliderInteraction(
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    rangeStart: Int = 300,
    rangeEnd: Int = 0,
    onValueChange: (ClosedFloatingPointRange<Float>) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val sliderColors = SliderDefaults.colors(
        thumbColor = Color.Transparent,
        activeTrackColor = Color.Transparent,
        inactiveTrackColor = Color.Transparent,
        disabledThumbColor = Color.Transparent,
        disabledActiveTrackColor = Color.Transparent,
        disabledInactiveTrackColor = Color.Transparent,
    )
    // Uses the same scale as the drawn slider.
    val (sliderMinValue, sliderMaxValue) = skipSliderScale(rangeEnd, rangeStart)
    RangeSlider(
        value = range,
        onValueChange = onValueChange,
        modifier = modifier.alpha(0f),
        enabled = enabled,
        valueRange = sliderMinValue..sliderMaxValue,
        onValueChangeFinished = onValueChangeFinished,
        colors = sliderColors,
        steps = (sliderMaxValue - sliderMinValue).toInt() - 1,
    )
}

@Composable
internal fun SkipRangeThumb(
    color: Color,
) {
    // The thumb matches the drawn tick size, so RangeSlider's track inset equals thumbCenterInset.
    Box(
        modifier = Modifier
            .size(width = SkipSliderThumbWidth.dp, height = SkipSliderHandleHeight.dp)
            .clip(CircleShape)
            .background(color),
    )
}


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
                positionMs = currentPositionMs,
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
                tabLabel = "片头时长",
                committedStartSec = committedIntroDraft.value.start.roundToInt(),
                committedEndSec = committedIntroDraft.value.endInclusive.roundToInt(),
                rangeSec = committedIntroDraft.value,
                editorEnabled = isCompleteControl && configuration.isEnabled,
                durationMs = durationMs,
                totalSec = durationSecondsOrDefault(durationMs),
                onRangeChange = committedIntroDraft::update,
                onRangeChangeEnd = { introRangeChanged(committedIntroDraft, onConfigurationUpdate, durationMs) },
                onLocateStart = {
                    introStartLocated(currentPositionMs, durationMs, isCompleteControl, configuration, onConfigurationUpdate)
                },
                onLocateEnd = {
                    introEndLocated(currentPositionMs, durationMs, isCompleteControl, configuration, onConfigurationUpdate)
                },
                onAddTailLocateStart = disabledAction,
            )
            SkipRangeEditor(
                tabLabel = "片尾时长",
                committedStartSec = committedOutroDraft.value.start.roundToInt(),
                committedEndSec = committedOutroDraft.value.endInclusive.roundToInt(),
                rangeSec = committedOutroDraft.value,
                editorEnabled = isCompleteControl && configuration.isEnabled,
                durationMs = durationMs,
                totalSec = durationSecondsOrDefault(durationMs),
                onRangeChange = committedOutroDraft::update,
                onRangeChangeEnd = { outroRangeChanged(committedOutroDraft, onConfigurationUpdate, durationSeconds, configuration) },
                onLocateStart = {
                    outroStartLocated(currentPositionMs, durationMs, isCompleteControl, configuration, onConfigurationUpdate)
                },
                onLocateEnd = {
                    outroEndLocated(currentPositionMs, durationMs, isCompleteControl, configuration, onConfigurationUpdate)
                },
                onAddTailLocateStart = disabledAction,
            )
        }
    }
}

// ── Accessibility ─────────────────────────────────────────────────

private fun SemanticsPropertyReceiver.applyRangeSemantics() {
    // The range card always reports this fixed state description to accessibility services.
    stateDescription = "已加载"
}



private fun SemanticsPropertyReceiver.skipRangeListSemantics() {
    contentDescription = "片头片尾区间列表"
}

// 默认的播放位置提供者：尚无播放器时固定为 0。
private fun skipSettingsZeroPosition(): Long = 0L

private fun skipPanelZeroPosition(): Long = 0L

private fun introRangeChanged(
    draft: SkipRangeDraft,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
    duration: Long,
) {
    // Finishing the edit first gives the final range, whose bounds are rounded to whole seconds.
    // Under one second of duration, null is sent instead of 0.
    draft.finishEditing().let { range ->
        onUpdate(
            SkipConfigurationUpdate.IntroRange(
                range.start.roundToInt(),
                range.endInclusive.roundToInt(),
                (duration / 1_000L).toInt().takeIf { it > 0 },
            ),
        )
    }
}

private fun introStartLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(
        SkipConfigurationPoint.IntroStart,
        currentPosition(),
        duration,
        locateInsideLoadedEpisode && configuration.isEnabled,
        onUpdate,
    )
}

private fun introEndLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(
        SkipConfigurationPoint.IntroEnd,
        currentPosition(),
        duration,
        locateInsideLoadedEpisode && configuration.isEnabled,
        onUpdate,
    )
}

private fun outroRangeChanged(
    draft: SkipRangeDraft,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
    duration: Int,
    configuration: SkipConfiguration,
) {
    onUpdate(outroRangeUpdateFromSlider(draft.finishEditing(), duration, configuration))
}

private fun outroStartLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(SkipConfigurationPoint.OutroStart, currentPosition(), duration, locateInsideLoadedEpisode && configuration.isEnabled, onUpdate)
}

private fun outroEndLocated(
    currentPosition: () -> Long,
    duration: Long,
    locateInsideLoadedEpisode: Boolean,
    configuration: SkipConfiguration,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    emitLocateUpdate(SkipConfigurationPoint.OutroEnd, currentPosition(), duration, locateInsideLoadedEpisode && configuration.isEnabled, onUpdate)
}

/**
 * 开关展示：开启时轨道为品牌色，关闭时为边框色，禁用时轨道和滑块都变淡。
 */
@Composable
fun SkipToggleIndicator(
    checked: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    // The disabled colour takes precedence, so a disabled switch looks the same whether checked or
    // not.
    val trackColor by animateColorAsState(
        if (!enabled) colors.componentBorder.copy(alpha = 0.45f)
        else if (checked) colors.brandColor
        else colors.componentBorder,
    )
    // On a 36dp track with a 16dp knob, both 2dp (off) and 18dp (on) leave a 2dp margin at the
    // edge.
    val knobOffset by animateDpAsState(if (checked) 18.dp else 2.dp)

    Box(
        modifier = modifier
            .width(36.dp)
            .height(20.dp)
            .clip(CircleShape)
            .background(trackColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset(x = knobOffset)
                .align(Alignment.CenterStart)
                .size(16.dp)
                .clip(CircleShape)
                .background(
                    if (enabled) colors.textAndIconColorAnti
                    else colors.textAndIconColorAnti.copy(alpha = 0.55f),
                ),
        )
    }
}

private fun durationSecondsOrDefault(durationMs: Long): Int {
    // Under one second, including 0 and negative input, this falls back to 300. For example, 999
    // ms becomes 0 and then 300.
    return (durationMs / 1_000L).toInt().takeIf { it > 0 } ?: 300
}

// 仅在允许定位且时长已知时上报定位点；位置按秒计并夹在 [0, 时长] 内。
private fun emitLocateUpdate(
    point: SkipConfigurationPoint,
    currentPositionMs: Long,
    playbackDurationMs: Long,
    locateInsideLoadedEpisode: Boolean,
    onUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    // If locating is off, or the duration is not yet known (zero or negative), no update is sent.
    if (!locateInsideLoadedEpisode || playbackDurationMs <= 0L) return
    val durationSeconds = playbackDurationMs / 1_000L
    // Whole seconds are used and the position is capped to the duration. For example, 125_900 ms
    // with a 120_000 ms duration reports 120 of 120.
    onUpdate(
        SkipConfigurationUpdate.Locate(
            point,
            (currentPositionMs / 1_000L).coerceIn(0L, durationSeconds).toInt(),
            durationSeconds.toInt(),
        ),
    )
}

val SkipLocateIcon: ImageVector
    get() = Icons.Filled.Place

/**
 * 列表未到底时，底部 fadeHeight 范围内的内容逐渐淡出。
 * 用 Offscreen 合成 + DstIn 把内容的不透明度乘成渐变，不依赖列表背景色。
 */
fun Modifier.scrollEdgeFade(
    state: ScrollState,
    fadeHeight: Dp,
): Modifier {
    return this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // Once the end is reached, nothing is masked and the last item stays fully opaque.
            if (!state.canScrollForward) return@drawWithContent
            // Capping the fade at the list's own height keeps the gradient from starting above the
            // top. For example, a 48dp fade on a 30px-tall list starts at y = 0.
            val fadePx = fadeHeight.toPx().coerceAtMost(size.height)
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = arrayOf(0f to Color.Black, 1f to Color.Transparent),
                    startY = size.height - fadePx,
                    endY = size.height,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
}

private fun skipSliderScale(index: Int, total: Int): Pair<Float, Float> {
    val resolvedTotal = total.coerceAtLeast(1)
    // The total is at least 1, and the index is kept within [0, total − 1]. For example, index 5
    // with total 0 gives (0f, 1f).
    return index.coerceIn(0, resolvedTotal - 1).toFloat() to resolvedTotal.toFloat()
}

fun skipLocateButtonText(pointName: String, isStart: Boolean): String {
    return "设为$pointName${if (isStart) "起点" else "终点"}"
}

fun skipLocateButtonsFitSideBySide(
    maxWidth: Dp,
    gap: Dp,
    controlWidth: Dp,
    horizontalPadding: Dp,
): Boolean {
    // One button's width is two control widths plus icon, icon gap, gap and 2dp. For example, 60dp
    // controls with an 8dp gap give 148dp, so two buttons plus 16dp padding fit in 312dp.
    val contentWidth = controlWidth * 2f + SkipLocateIconSize + SkipLocateIconGap + gap + 2.dp
    return 2f * contentWidth + horizontalPadding <= maxWidth
}
