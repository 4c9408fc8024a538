/*
 * Builds the landscape player's "more" side sheet as one scrolling column with its sections in a
 * fixed order: an optional playback-position line, an optional sleep-timer row, the render-mode
 * radio row that is always shown, and an optional audio-track grid. Only the inputs decide which
 * sections appear: a non-null position provider, a non-null sleep-timer callback and a visible
 * audio menu. The panel keeps no state of its own. Selection comes in through renderModeChoice and
 * menu.selectedIndex, and taps go out through callbacks that never fire for the item already
 * selected. The title and track-label helpers are plain functions that can be tested without
 * composition.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.feature.videoplayer.player.AudioTrackMenu
import com.yy.myuko.feature.videoplayer.player.RenderModeChoice
import com.yy.myuko.feature.videoplayer.player.render.RenderModeMenuHint
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.screen.episode.component.renderModeItemLabel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalCurrentPositionText

/**
 * “更多”侧边面板：当前进度 / 定时关闭 / 画面模式（单选）/ 音轨。
 *
 * 入参：
 * - [onDismissRequest]：关闭面板。
 * - [renderModeChoice] / [supported] / [onRenderModeChoiceChange] / [lastChoice] / [switching] / [hint]：画面模式形参组。
 * - [sleepTimerText] / [onSleepTimerClick]：定时关闭行；[onSleepTimerClick] 为 null 时不显示该行。
 * - [audioTrackMenu] / [onAudioTrackSelect]：音轨段，仅 [AudioTrackMenu.visible] 时显示。
 * - [currentPosition] / [duration]：[currentPosition] 非 null 时渲染当前进度文本。
 *
 * 画面模式：[hint] 中禁用的选项半透明并带 disabled 语义；禁用、切换中或已选中时点击不触发回调。
 */
@Composable
fun LandscapeMorePanel(
    onDismissRequest: () -> Unit,
    renderModeChoice: RenderModeChoice,
    supported: Boolean?,
    onRenderModeChoiceChange: (RenderModeChoice) -> Unit,
    lastChoice: RenderModeChoice? = null,
    switching: Boolean = false,
    hint: RenderModeMenuHint = RenderModeMenuHint.NONE,
    sleepTimerText: String? = null,
    onSleepTimerClick: (() -> Unit)? = null,
    audioTrackMenu: AudioTrackMenu = AudioTrackMenu.EMPTY,
    onAudioTrackSelect: (Int) -> Unit = {},
    currentPosition: (() -> Long)? = null,
    duration: Long = 0L,
) {
    // onDismissRequest is passed straight to the sheet; this panel never calls it itself.
    SideSheetLayout(onDismissRequest = onDismissRequest) {
        // The padding modifiers come before verticalScroll, so the padding lies outside the
        // scrolling viewport and the content scrolls inside the padded area when the sections are
        // taller than the landscape screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = MyukoTheme.paddings.extraColossal)
                .padding(start = 112.dp, end = 58.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 当前进度文本：仅在提供 currentPosition 时显示，强制使用深色表面配色。
            if (currentPosition != null) {
                // The provider lambda is passed on rather than read here, so this function does
                // not read the position value itself.
                OnDarkSurface {
                    VerticalCurrentPositionText(
                        currentPositionMillis = currentPosition,
                        durationMillis = duration,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .wrapContentHeight(Alignment.CenterVertically),
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                }
                // The spacer sits inside the branch, so there is no leftover gap when the position
                // line is absent.
                Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
            }
            // Only the callback decides whether the row is shown; a non-null sleepTimerText with a
            // null callback still hides it.
            if (onSleepTimerClick != null) {
                LandscapeSleepTimerRow(sleepTimerText, onSleepTimerClick)
                Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
            }
            // 画面模式段；标题显示切换中 / 提示文案。
            Text(
                text = landscapeRenderModeTitle(switching, hint),
                color = Color.White,
                style = MyukoTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
            // selectableGroup groups the radio items below into one selection group for
            // accessibility services.
            Row(
                modifier = Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.Top,
            ) {
                // Every enum entry is drawn in declaration order, so a disabled mode is dimmed
                // rather than hidden and the row layout stays the same whatever the hint says.
                RenderModeChoice.entries.forEach { choice ->
                    val disabled = choice in hint.disabledChoices
                    val enabled = !disabled
                    // Whether an item is selected depends only on the renderModeChoice passed in;
                    // a tap changes nothing here until the caller passes a new value.
                    val selected = renderModeChoice == choice
                    // weight(1f) splits the row width equally among all modes, and alpha 0.38
                    // marks the disabled ones visually.
                    Box(
                        modifier = Modifier.weight(1f).alpha(if (enabled) 1f else 0.38f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        PanelRow(
                            label = renderModeItemLabel(choice, supported, lastChoice),
                            selected = selected,
                            onClick = {
                                if (enabled && !switching && renderModeChoice != choice) {
                                    // Fires only if all three guards pass; for example, tapping
                                    // the current mode, or any mode while switching is true, does
                                    // nothing.
                                    onRenderModeChoiceChange(choice)
                                }
                            },
                            modifier = Modifier.semantics {
                                this.role = Role.RadioButton
                                this.selected = selected
                                // The disabled semantics flag is added only for modes in
                                // hint.disabledChoices, so accessibility services report the same
                                // state the dimming shows.
                                if (disabled) disabled()
                            },
                        )
                    }
                }
            }
            // The leading spacer is inside the branch, so a hidden menu leaves no extra gap after
            // the render-mode row.
            if (audioTrackMenu.visible) {
                Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
                LandscapeAudioTrackSection(audioTrackMenu, onAudioTrackSelect)
            }
        }
    }
}

/**
 * A full-width row with a 48dp minimum touch height; tapping anywhere on it calls onClick.
 */
@Composable
private fun LandscapeSleepTimerRow(
    sleepTimerText: String?,
    onClick: () -> Unit,
) {
    OnDarkSurface {
        val colors = MyukoTheme.colorScheme
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the free space, which pushes the value text and the
            // arrow to the trailing edge.
            Text(
                text = "定时关闭",
                modifier = Modifier.weight(1f),
                color = colors.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium,
            )
            // A null sleepTimerText shows "不开启" in the secondary color; any non-null value is
            // shown as given, in the brand color.
            Text(
                text = sleepTimerText ?: "不开启",
                color = if (sleepTimerText != null) {
                    colors.brandColor
                } else {
                    colors.textAndIconColorSecondary
                },
                style = MyukoTheme.typography.bodyMedium,
            )
            // The arrow has a null contentDescription, so the two texts alone describe the row to
            // accessibility services.
            Icon(
                imageVector = AppIcons.ArrowRight,
                contentDescription = null,
                modifier = Modifier.size(MyukoTheme.paddings.huge),
                tint = colors.textAndIconColorAverage,
            )
        }
    }
}

/** 音轨段行文本：已选项加前导 "✓ "。 */
internal fun audioTrackChoiceText(label: String, selected: Boolean): String =
    if (selected) "✓ $label" else label

/**
 * 画面模式标题：切换中加"（切换中…）"后缀；否则 [hint] 有提示文本时附在括号内。
 */
internal fun landscapeRenderModeTitle(switching: Boolean, hint: RenderModeMenuHint): String = when {
    // switching is checked first, so while a switch is in progress any hint text is not shown.
    switching -> "画面模式（切换中…）"
    hint.text != null -> "画面模式（${hint.text}）"
    else -> "画面模式"
}

/**
 * 音轨段：每行 3 段横排等宽矩形段；已选项带前导 "✓ "，点击未选项回调 [onSelect]。
 */
@Composable
private fun LandscapeAudioTrackSection(
    menu: AudioTrackMenu,
    onSelect: (Int) -> Unit,
) {
    Text(
        text = "音轨",
        color = Color.White,
        style = MyukoTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))

    // Labels are read by list position, not by opt.index, so labels must hold an entry for every
    // position in options.
    val labels = menu.labels
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Option positions are split into rows of three; for example, five options give rows [0,
        // 1, 2] and [3, 4].
        menu.options.indices.chunked(3).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { index ->
                    val opt = menu.options[index]
                    // Selection compares the option's own index with selectedIndex, and that same
                    // opt.index is what onSelect receives.
                    val selected = opt.index == menu.selectedIndex
                    // Each cell has weight 1; together with the filler spacers below, every cell
                    // in every row is one third of the width.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Tapping the selected track does nothing, so onSelect only ever receives
                        // a track other than the current one.
                        PanelRow(
                            label = audioTrackChoiceText(labels[index], selected),
                            selected = selected,
                            onClick = { if (!selected) onSelect(opt.index) },
                            modifier = Modifier.semantics {
                                this.role = Role.RadioButton
                                this.selected = selected
                            },
                        )
                    }
                }
                // 不足 3 段的行补弹性空位，保持各段同宽。
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
