/*
 * Builds the portrait "more" settings sheet of the episode player. It holds speed tiers, the sleep
 * timer, danmaku settings, an optional clear-screen switch, optional render-mode and audio-track
 * pickers, and the skip intro/outro switch with its range editors. VerticalMoreSettingsPanel hosts
 * VerticalMoreSettingsPanelContent inside VerticalPanelSheet and sends the callbacks that should
 * close the sheet through the sheet's requestDismiss. Speed, render-mode, audio-track and skip
 * updates go straight to the caller and leave the sheet open. While a slider is dragged, the intro
 * and outro ranges live in SkipRangeDraft objects, and they are sent as SkipConfigurationUpdate
 * values only when the drag ends or a locate button is pressed.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.player.AudioTrackMenu
import com.yy.myuko.feature.videoplayer.player.RenderModeChoice
import com.yy.myuko.feature.videoplayer.player.render.RenderModeMenuHint
import com.yy.myuko.feature.videoplayer.ui.canonicalPlaybackSpeedTiers
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.res.icon.castVolumeLow
import com.yy.myuko.shared.presentation.res.icon.PlayAspectRatio
import com.yy.myuko.shared.presentation.res.icon.PlayClear
import com.yy.myuko.shared.presentation.res.icon.PlayDanmakuSet
import com.yy.myuko.shared.presentation.res.icon.PlaySkip
import com.yy.myuko.shared.presentation.res.icon.PlaySpeed
import com.yy.myuko.shared.presentation.res.icon.PlayTiming
import com.yy.myuko.shared.presentation.screen.episode.component.renderModeChoiceLabel
import com.yy.myuko.shared.presentation.screen.episode.component.renderModeFailedNote
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.SpeedUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.outroRangeUpdateFromSlider
import com.yy.myuko.shared.presentation.screen.episode.model.outroSliderRange
import com.yy.myuko.shared.presentation.screen.episode.player.panel.audioTrackChoiceText
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipDoneButton
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipLocateButtonRow
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipRangeDraft
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipRangeSlider
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipRangeSliderInteraction
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipToggleIndicator
import kotlin.math.roundToInt
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication

/**
 * Centers each line within its line height and keeps the space above the first line and below the
 * last. The editor title and the range label both use this style, so they line up vertically in
 * the same row.
 */
private val SkipRangeLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

/**
 * 竖屏「更多」面板。
 */
@Composable
fun VerticalMoreSettingsPanel(
    visible: Boolean,
    /** 当前速度档位值；用于高亮已选档位。 */
    speed: Float,
    /** 选中新速度档位。 */
    onSelectSpeed: (Float) -> Unit,
    sleepTimerText: String?,
    onClickSleepTimer: () -> Unit,
    /** 点击「弹幕设置」行；面板先收起再回调。 */
    onClickDanmakuSettings: () -> Unit,
    skipConfiguration: SkipConfiguration,
    skipEditable: Boolean,
    onSkipConfigurationUpdate: (SkipConfigurationUpdate) -> Unit,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    /** 变化时重建片头/片尾草稿。 */
    timeOffsetMs: Long = 0L,
    /** 实时播放位置（毫秒）；按需读取，供「当前播放位置」与定位按钮使用。 */
    currentPositionMillis: () -> Long = { 0L },
    /** 视频总时长（毫秒）；不大于 0 表示未知。 */
    durationMillis: Long = 0L,
    /**
     * 「清屏播放」开关当前状态。
     *
     * 仅当 [onClearScreenChange] 非空时此开关才会渲染。
     */
    clearScreen: Boolean = false,
    /**
     * 切换「清屏播放」开关时回调；为 `null` 表示不展示该开关。
     *
     * 变更时本面板会先收起，再触发回调。
     */
    onClearScreenChange: ((Boolean) -> Unit)? = null,
    /** 当前生效的画面模式；与 [renderModeFlag] 共同决定展示哪一档选择文案。`null` 表示不展示「画面模式」行。 */
    renderMode: RenderModeChoice? = null,
    /** 传给 [renderModeChoiceLabel] 的档位标志。 */
    renderModeFlag: Boolean? = null,
    /** 降级失败的画面模式；其提示文案非空时在行下展示，并附加到无障碍状态描述。`null` 表示不展示。 */
    failedRenderMode: RenderModeChoice? = null,
    /** 选中新画面模式档位回调；为 null 时不展示「画面模式」行。 */
    onSelectRenderMode: ((RenderModeChoice) -> Unit)? = null,
    /**
     * 是否处于「正在切换画面模式」过渡态。`true` 时「画面模式」选择区退化为单行进度文字，所有选项被
     * 整体隐藏。
     */
    renderModeSwitching: Boolean = false,
    /** 画面模式行的显示态提示：禁用档位与行下说明文字。 */
    renderModeHint: RenderModeMenuHint = RenderModeMenuHint.NONE,
    /** 音轨菜单；仅 [AudioTrackMenu.visible] 为 true 时渲染「音轨」行。 */
    audioTrackMenu: AudioTrackMenu = AudioTrackMenu.EMPTY,
    /** 选中某条音轨回调（参数为选项的 index）；为 null 时不展示音轨行。 */
    onSelectAudioTrack: ((Int) -> Unit)? = null,
) {
    // The sheet passes requestDismiss to this block. Each wrapped callback below hands its action
    // to it, and per the parameter docs the sheet collapses before that action runs.
    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        scrollable = scrollable,
    ) { requestDismiss ->
        val onSleepTimerClickWithDismiss = { requestDismiss(onClickSleepTimer) }
        // The sleep timer and danmaku rows are wrapped so the sheet closes before their callbacks
        // run. onSelectSpeed and onSkipConfigurationUpdate are passed through unchanged, so they
        // keep the sheet open.
        val onDanmakuSettingsClickWithDismiss = { requestDismiss(onClickDanmakuSettings) }
        // 完成按钮只收起面板。
        val doneRequestDismiss = { requestDismiss { } }
        // A null callback stays null, so the content still leaves out the clear-screen row. A
        // non-null callback becomes one that closes the sheet and then forwards the new switch
        // value.
        val onClearScreenChangeWithDismiss: ((Boolean) -> Unit)? = onClearScreenChange?.let { external ->
            { newValue -> requestDismiss { external(newValue) } }
        }
        // Render-mode and audio-track callbacks are passed as given, so choosing a mode or a track
        // does not close the sheet.
        VerticalMoreSettingsPanelContent(
            speed = speed,
            onSelectSpeed = onSelectSpeed,
            sleepTimerText = sleepTimerText,
            onClickSleepTimer = onSleepTimerClickWithDismiss,
            onClickDanmakuSettings = onDanmakuSettingsClickWithDismiss,
            skipConfiguration = skipConfiguration,
            skipEditable = skipEditable,
            onSkipConfigurationUpdate = onSkipConfigurationUpdate,
            timeOffsetMs = timeOffsetMs,
            currentPositionMillis = currentPositionMillis,
            durationMillis = durationMillis,
            onDone = doneRequestDismiss,
            clearScreen = clearScreen,
            onClearScreenChange = onClearScreenChangeWithDismiss,
            renderMode = renderMode,
            renderModeFlag = renderModeFlag,
            failedRenderMode = failedRenderMode,
            onSelectRenderMode = onSelectRenderMode,
            renderModeSwitching = renderModeSwitching,
            renderModeHint = renderModeHint,
            audioTrackMenu = audioTrackMenu,
            onSelectAudioTrack = onSelectAudioTrack,
        )
    }
}

/**
 * 竖屏「更多」面板的内容块；[VerticalMoreSettingsPanel] 通过 [VerticalPanelSheet] 承载它。
 *
 * @param modifier 外部修饰符；内容自身负责 `verticalScroll` 与内边距。
 * @param skipEditable 跳过开关是否可操作；为 `true` 且跳过已开启时展示片头/片尾编辑区。
 * @param timeOffsetMs 变化时重建片头/片尾草稿。
 * @param currentPositionMillis 实时播放位置（毫秒）；「当前播放位置」与片头/片尾定位按钮据此读取。
 * @param onDone 点「完成」按钮时的回调。
 * @param durationMillis 视频总时长（毫秒）；不大于 0 表示未知。
 * @param onClearScreenChange 「清屏播放」开关变更回调；为 `null` 时不渲染该开关。
 * @param renderMode 当前生效的画面模式；与 [renderModeFlag] 共同决定「画面模式」行文案。`null` 不展示该行。
 * @param renderModeFlag 传给 [renderModeChoiceLabel] 的档位标志。
 * @param failedRenderMode 降级失败的画面模式；其提示文案非空时在「画面模式」行下渲染一行文案。
 * @param onSelectRenderMode 画面模式档位切换回调；`null` 时不展示该行。
 * @param renderModeSwitching 「正在切换画面模式」过渡态；为 `true` 时该行退化为仅进度文字，隐藏档位选择。
 * @param renderModeHint 画面模式行的显示态提示：禁用档位与行下说明文字。
 * @param audioTrackMenu 音轨菜单；其 [AudioTrackMenu.visible] 为 `true` 时渲染「音轨」单选行。
 * @param onSelectAudioTrack 选中某条音轨回调（参数为选项的 index）；为 `null` 时不展示。
 */
@Composable
fun VerticalMoreSettingsPanelContent(
    speed: Float,
    onSelectSpeed: (Float) -> Unit,
    sleepTimerText: String?,
    onClickSleepTimer: () -> Unit,
    onClickDanmakuSettings: () -> Unit,
    skipConfiguration: SkipConfiguration,
    skipEditable: Boolean,
    onSkipConfigurationUpdate: (SkipConfigurationUpdate) -> Unit,
    modifier: Modifier = Modifier,
    timeOffsetMs: Long = 0L,
    currentPositionMillis: () -> Long = { 0L },
    durationMillis: Long = 0L,
    onDone: () -> Unit = {},
    clearScreen: Boolean = false,
    onClearScreenChange: ((Boolean) -> Unit)? = null,
    renderMode: RenderModeChoice? = null,
    renderModeFlag: Boolean? = null,
    failedRenderMode: RenderModeChoice? = null,
    onSelectRenderMode: ((RenderModeChoice) -> Unit)? = null,
    renderModeSwitching: Boolean = false,
    renderModeHint: RenderModeMenuHint = RenderModeMenuHint.NONE,
    audioTrackMenu: AudioTrackMenu = AudioTrackMenu.EMPTY,
    onSelectAudioTrack: ((Int) -> Unit)? = null,
) {
    val colors = MyukoTheme.colorScheme
    // 片头/片尾草稿在配置值或 [timeOffsetMs] 变化时重建。
    val introDraft = remember(
        skipConfiguration.introStartSeconds,
        skipConfiguration.introEndSeconds,
        timeOffsetMs,
    ) {
        // The intro draft starts from the configured start..end seconds as floats; for example, 85
        // and 175 give 85f..175f.
        SkipRangeDraft(
            skipConfiguration.introStartSeconds.toFloat()..skipConfiguration.introEndSeconds.toFloat(),
        )
    }
    // Integer division truncates, so 1_439_900 ms gives 1439 s. An unknown duration of 0 or less
    // gives 0 or less, which the scale helpers treat as unknown.
    val durationSeconds = (durationMillis / 1_000L).toInt()
    // The outro range is built by outroSliderRange from both the configuration and the duration.
    // Because the draft is also keyed on durationSeconds, a newly learned duration rebuilds it.
    val outroDraft = remember(
        timeOffsetMs,
        skipConfiguration.outroEndSecondsBeforeEnd,
        skipConfiguration.outroStartSecondsBeforeEnd,
        durationSeconds,
    ) { SkipRangeDraft(outroSliderRange(skipConfiguration, durationSeconds)) }
    // The scale is keyed only on the intro end and the duration. Dragging the draft therefore
    // leaves the scale unchanged until a committed update changes introEndSeconds.
    val introSliderScale = remember(skipConfiguration.introEndSeconds, durationSeconds) {
        verticalIntroSliderScale(
            introEndSeconds = skipConfiguration.introEndSeconds,
            durationSeconds = durationSeconds,
        )
    }
    // Likewise, the outro scale follows outroStartSecondsBeforeEnd and the duration, not the live
    // draft.
    val outroSliderScale = remember(skipConfiguration.outroStartSecondsBeforeEnd, durationSeconds) {
        verticalOutroSliderScale(
            outroStartSecondsBeforeEnd = skipConfiguration.outroStartSecondsBeforeEnd,
            durationSeconds = durationSeconds,
        )
    }
    // Compares exact float values against the tiers. A speed that is not a tier gives -1, and
    // SegmentedSelector then highlights no segment.
    val speedIndex = InlineSpeedOptions.indexOfFirst { it.value == speed }
    // The range editors and the Done row appear only when skipping is both editable and switched
    // on.
    val skipFormEnabled = skipEditable && skipConfiguration.isEnabled
    // verticalScroll comes before the paddings, so the paddings sit inside the scrolled content
    // and the large bottom padding scrolls into view as trailing space. This scroll is applied
    // whatever scrollable value the sheet received.
    val contentModifier = modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = MyukoTheme.paddings.huge)
        .padding(top = MyukoTheme.paddings.extraSmall)
        .padding(bottom = MyukoTheme.paddings.extraGiant + MyukoTheme.paddings.extraMassive)
    // The outer column carries the scrolling and the paddings; the card inside it holds the rows.
    Column(
        modifier = contentModifier,
    ) {
        // Every cell sits in this one clipped card with the page background. The rows share its
        // rounded corners and are separated only by the cell dividers.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.mediumSmall)
                .background(colors.bgColorPage),
        ) {
            // The speed row maps the selected segment index back to its tier value before calling
            // onSelectSpeed.
            VerticalSettingsCell(showDivider = true) {
                VerticalSpeedSettingsRow(
                    selectedIndex = speedIndex,
                    onSelect = { onSelectSpeed(InlineSpeedOptions[it].value) },
                )
            }
            // The sleep-timer text appears before the arrow only when sleepTimerText is non-null.
            // The whole row triggers the click it was given.
            VerticalSettingsCell(showDivider = true) {
                SettingsRow(
                    icon = AppIcons.PlayTiming,
                    title = "定时关闭",
                    modifier = Modifier.padding(
                        horizontal = MyukoTheme.paddings.huge,
                        vertical = MyukoTheme.paddings.huge,
                    ),
                    onClick = onClickSleepTimer,
                    trailing = {
                        if (sleepTimerText != null) {
                            Text(
                                text = sleepTimerText,
                                color = colors.brandColor,
                                style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                            )
                            Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                        }
                        Icon(
                            imageVector = AppIcons.ArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(MyukoTheme.paddings.huge),
                            tint = colors.textAndIconColorAverage,
                        )
                    },
                )
            }
            VerticalSettingsCell(showDivider = true) {
                SettingsRow(
                    icon = AppIcons.PlayDanmakuSet,
                    title = "弹幕设置",
                    modifier = Modifier.padding(
                        horizontal = MyukoTheme.paddings.huge,
                        vertical = MyukoTheme.paddings.huge,
                    ),
                    onClick = onClickDanmakuSettings,
                    trailing = {
                        Icon(
                            imageVector = AppIcons.ArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(MyukoTheme.paddings.huge),
                            tint = colors.textAndIconColorAverage,
                        )
                    },
                )
            }
            // The row is left out entirely when no callback was given; clearScreen alone does not
            // make it appear.
            if (onClearScreenChange != null) {
                VerticalSettingsCell(showDivider = true) {
                    // toggleable comes before padding, so the tap target covers the padded area.
                    // The trailing indicator only draws the state and is always shown as enabled.
                    SettingsRow(
                        icon = AppIcons.PlayClear,
                        title = "清屏播放",
                        modifier = Modifier
                            .semantics { contentDescription = "清屏播放" }
                            .toggleable(
                                value = clearScreen,
                                role = Role.Switch,
                                onValueChange = onClearScreenChange,
                            )
                            .padding(
                                horizontal = MyukoTheme.paddings.huge,
                                vertical = MyukoTheme.paddings.huge,
                            ),
                        trailing = {
                            SkipToggleIndicator(checked = clearScreen, enabled = true)
                        },
                    )
                }
            }
            // The render-mode row needs both a current mode and a selection callback; if either is
            // null, the row is removed.
            if (renderMode != null && onSelectRenderMode != null) {
                VerticalSettingsCell(showDivider = true) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        SettingsRow(
                            icon = AppIcons.PlayAspectRatio,
                            title = "画面模式",
                            modifier = Modifier
                                .semantics {
                                    // 已选档位 + 降级提示（正在切换时不拼降级提示）。
                                    contentDescription = "画面模式"
                                    // The failed note is added to the announced state only while
                                    // not switching. While switching, the state is "切换中…" alone;
                                    // otherwise it is the choice label followed by a Chinese comma
                                    // and the note.
                                    val failedNote = renderModeFailedNote(failedRenderMode)
                                    val failedSuffix = if (failedNote != null && !renderModeSwitching) {
                                        "，$failedNote"
                                    } else {
                                        ""
                                    }
                                    // The announced state matches what the trailing area shows:
                                    // the current choice label, or the switching text.
                                    stateDescription = renderModeStateText(
                                        choice = renderMode,
                                        renderModeFlag = renderModeFlag,
                                        switching = renderModeSwitching,
                                    ) + failedSuffix
                                }
                                .padding(
                                    horizontal = MyukoTheme.paddings.huge,
                                    vertical = MyukoTheme.paddings.huge,
                                ),
                            trailing = {
                                if (renderModeSwitching) {
                                    // 切换中：隐藏所有档位，仅显示「切换中…」。
                                    Text(
                                        text = renderModeStateText(
                                            choice = renderMode,
                                            renderModeFlag = renderModeFlag,
                                            switching = true,
                                        ),
                                        color = colors.textAndIconColorAverage,
                                        style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                                    )
                                } else {
                                    // Shows one option per RenderModeChoice entry in enum order;
                                    // disabled choices are still listed, just greyed out.
                                    RenderModeChoice.entries.forEach { choice ->
                                        val selected = choice == renderMode
                                        // 受限档位：变灰且不可点。
                                        val disabled = choice in renderModeHint.disabledChoices
                                        // selected is checked first, so a current mode that also
                                        // appears in disabledChoices still shows the brand color.
                                        // Other disabled modes get 38% alpha.
                                        val itemColor = when {
                                            selected -> colors.brandColor
                                            disabled -> colors.textAndIconColorAverage.copy(alpha = 0.38f)
                                            else -> colors.textAndIconColorAverage
                                        }
                                        // Each option is a radio button in semantics and carries
                                        // the selected flag. minimumInteractiveComponentSize
                                        // enlarges the touch target around the short label.
                                        Text(
                                            text = renderModeChoiceLabel(choice, renderModeFlag),
                                            modifier = Modifier
                                                .semantics {
                                                    this.selected = selected
                                                    role = Role.RadioButton
                                                }
                                                .minimumInteractiveComponentSize()
                                                .clickable(enabled = !disabled) {
                                                    // Tapping the mode that is already selected sends
                                                    // nothing. Disabled modes cannot be tapped at all
                                                    // because of clickable(enabled = !disabled).
                                                    if (!selected) onSelectRenderMode(choice)
                                                }
                                                .padding(start = MyukoTheme.paddings.medium),
                                            color = itemColor,
                                            style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                                        )
                                    }
                                }
                            },
                        )
                        // 行下文案：降级提示与显示态提示文字。
                        if (!renderModeSwitching) {
                            // Null entries are dropped, so zero, one or two lines appear, with the
                            // failed note first. None are shown while switching, matching the
                            // semantics above.
                            listOfNotNull(
                                renderModeFailedNote(failedRenderMode),
                                renderModeHint.text,
                            ).forEach { line ->
                                Text(
                                    text = line,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(
                                            start = MyukoTheme.paddings.huge,
                                            end = MyukoTheme.paddings.huge,
                                            bottom = MyukoTheme.paddings.huge,
                                        ),
                                    color = colors.textAndIconColorAverage,
                                    style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                                )
                            }
                        }
                    }
                }
            }
            // The audio row needs both a visible menu and a non-null callback.
            if (audioTrackMenu.visible && onSelectAudioTrack != null) {
                // labels is read by the option's position (optionIndex), so it must have an entry
                // for every item in options.
                val labels = audioTrackMenu.labels
                VerticalSettingsCell(showDivider = true) {
                    SettingsRow(
                        icon = AppIcons.castVolumeLow,
                        title = "音轨",
                        modifier = Modifier
                            .semantics { contentDescription = "音轨" }
                            .padding(
                                horizontal = MyukoTheme.paddings.huge,
                                vertical = MyukoTheme.paddings.huge,
                            ),
                        trailing = {
                            audioTrackMenu.options.forEachIndexed { optionIndex, option ->
                                val trackIndex = option.index
                                // Selection compares the option's own index field, not its list
                                // position, with selectedIndex. The callback also receives that
                                // index field.
                                val selected = trackIndex == audioTrackMenu.selectedIndex
                                // audioTrackChoiceText receives the selected flag, so the label
                                // for the current track can differ from the others.
                                val displayLabel = audioTrackChoiceText(
                                    labels[optionIndex],
                                    selected,
                                )
                                val itemColor = if (selected) {
                                    colors.brandColor
                                } else {
                                    colors.textAndIconColorAverage
                                }
                                Text(
                                    text = displayLabel,
                                    modifier = Modifier
                                        .semantics {
                                            this.selected = selected
                                            role = Role.RadioButton
                                        }
                                        .minimumInteractiveComponentSize()
                                        .clickable {
                                            // As with render modes, tapping the selected track
                                            // sends nothing; every option stays clickable.
                                            if (!selected) onSelectAudioTrack(trackIndex)
                                        }
                                        .padding(start = MyukoTheme.paddings.medium),
                                    color = itemColor,
                                    style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                                )
                            }
                        },
                    )
                }
            }
            // The divider under the switch is drawn only when the editors follow it. When
            // skipEditable is false, the switch cannot be toggled and its content uses the
            // disabled color, but it still shows isEnabled. A toggle sends
            // SkipConfigurationUpdate.Enabled without closing the sheet.
            VerticalSettingsCell(showDivider = skipFormEnabled) {
                SettingsRow(
                    icon = AppIcons.PlaySkip,
                    title = "跳过片头/尾",
                    modifier = Modifier
                        .semantics { contentDescription = "自动跳过片头片尾" }
                        .toggleable(
                            value = skipConfiguration.isEnabled,
                            enabled = skipEditable,
                            role = Role.Switch,
                            onValueChange = { newValue ->
                                onSkipConfigurationUpdate(
                                    SkipConfigurationUpdate.Enabled(newValue),
                                )
                            },
                        )
                        .padding(
                            horizontal = MyukoTheme.paddings.huge,
                            vertical = MyukoTheme.paddings.huge,
                        ),
                    contentColor = if (skipEditable) colors.textAndIconColorPrimary else colors.textAndIconColorDisabled,
                    trailing = {
                        SkipToggleIndicator(
                            checked = skipConfiguration.isEnabled,
                            enabled = skipEditable,
                        )
                    },
                )
            }
            // The current-position line depends only on skipEditable, so it shows even when
            // skipping is switched off. It calls currentPositionMillis when composed.
            if (skipEditable) {
                VerticalCurrentPositionText(
                    currentPositionMillis = currentPositionMillis,
                    durationMillis = durationMillis,
                    modifier = Modifier.padding(
                        horizontal = MyukoTheme.paddings.huge,
                        vertical = MyukoTheme.paddings.medium,
                    ),
                    color = colors.textAndIconColorSecondary,
                    style = MyukoTheme.typography.bodySmall.copy(lineHeight = 20.sp),
                )
            }
            // The intro editor, the outro editor and the Done row appear and disappear together
            // with skipFormEnabled.
            if (skipFormEnabled) {
                VerticalSettingsCell(showDivider = true) {
                    // During a drag, update changes only the draft. On finish, finishEditing
                    // returns the committed range, and its bounds are rounded to whole seconds;
                    // for example, 84.6f..175.4f becomes 85 and 175. The duration is sent as null
                    // when it is unknown.
                    VerticalSkipRangeEditor(
                        title = "片头时长",
                        startSeconds = introDraft.value.start.roundToInt(),
                        endSeconds = introDraft.value.endInclusive.roundToInt(),
                        rangeSeconds = introDraft.value,
                        sliderScaleSeconds = introSliderScale,
                        durationMillis = durationMillis,
                        onRangeSecondsChange = introDraft::update,
                        onRangeSecondsFinished = {
                            val committed = introDraft.finishEditing()
                            onSkipConfigurationUpdate(
                                SkipConfigurationUpdate.IntroRange(
                                    startSeconds = committed.start.roundToInt(),
                                    endSeconds = committed.endInclusive.roundToInt(),
                                    durationSeconds = (durationMillis / 1_000L).toInt().takeIf { it > 0 },
                                ),
                            )
                        },
                        onLocateStart = {
                            emitLocateUpdate(
                                SkipConfigurationPoint.IntroStart,
                                currentPositionMillis(),
                                durationMillis,
                                onSkipConfigurationUpdate,
                            )
                        },
                        onLocateEnd = {
                            emitLocateUpdate(
                                SkipConfigurationPoint.IntroEnd,
                                currentPositionMillis(),
                                durationMillis,
                                onSkipConfigurationUpdate,
                            )
                        },
                    )
                }
                // The last cell has no divider because the Done row follows it directly.
                VerticalSettingsCell(showDivider = false) {
                    // The finished outro range goes through outroRangeUpdateFromSlider with the
                    // duration and the current configuration. The intro range, by contrast, is
                    // sent as rounded seconds.
                    VerticalSkipRangeEditor(
                        title = "片尾时长",
                        startSeconds = outroDraft.value.start.roundToInt(),
                        endSeconds = outroDraft.value.endInclusive.roundToInt(),
                        rangeSeconds = outroDraft.value,
                        sliderScaleSeconds = outroSliderScale,
                        durationMillis = durationMillis,
                        onRangeSecondsChange = outroDraft::update,
                        onRangeSecondsFinished = {
                            val committed = outroDraft.finishEditing()
                            onSkipConfigurationUpdate(
                                outroRangeUpdateFromSlider(committed, durationSeconds, skipConfiguration),
                            )
                        },
                        onLocateStart = {
                            emitLocateUpdate(
                                SkipConfigurationPoint.OutroStart,
                                currentPositionMillis(),
                                durationMillis,
                                onSkipConfigurationUpdate,
                            )
                        },
                        onLocateEnd = {
                            emitLocateUpdate(
                                SkipConfigurationPoint.OutroEnd,
                                currentPositionMillis(),
                                durationMillis,
                                onSkipConfigurationUpdate,
                            )
                        },
                    )
                }
                // 「完成」按钮行，靠右对齐。
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = MyukoTheme.paddings.huge,
                            vertical = MyukoTheme.paddings.large,
                        ),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // When called from VerticalMoreSettingsPanel, onDone only closes the sheet.
                    // The skip values were already sent each time a drag finished.
                    SkipDoneButton(onClick = onDone)
                }
            }
        }
    }
}

/**
 * A full-width box that stacks the cell content and, when showDivider is set, a 1 dp divider
 * aligned to the bottom edge. The box takes its size from the content, so the divider overlays the
 * content's bottom edge instead of adding height.
 */
@Composable
private fun VerticalSettingsCell(
    showDivider: Boolean,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        if (showDivider) {
            HorizontalDivider(
                modifier = Modifier.align(Alignment.BottomCenter),
                thickness = 1.dp,
                color = MyukoTheme.colorScheme.componentStroke,
            )
        }
    }
}

/**
 * Shows "当前播放位置：" followed by the position formatted by formatDurationMs. A duration of 0 or less
 * is passed as null, so the formatter works without a known length. The position is read once each
 * time this text is composed.
 */
@Composable
fun VerticalCurrentPositionText(
    currentPositionMillis: () -> Long,
    durationMillis: Long,
    modifier: Modifier = Modifier,
    color: Color,
    style: TextStyle,
) {
    val currentPositionText = formatDurationMs(
        currentPositionMillis(),
        durationMillis.takeIf { it > 0 },
    )
    Text(
        text = "当前播放位置：$currentPositionText",
        modifier = modifier,
        color = color,
        style = style,
    )
}

/**
 * Edits one skip range with a title, the range slider, a formatted range label, start and end
 * lines, a length line and locate buttons. The slider is drawn and dragged within
 * sliderScaleSeconds, while the text shows startSeconds and endSeconds as given.
 */
@Composable
private fun VerticalSkipRangeEditor(
    title: String,
    startSeconds: Int,
    endSeconds: Int,
    rangeSeconds: ClosedFloatingPointRange<Float>,
    sliderScaleSeconds: IntRange,
    durationMillis: Long,
    onRangeSecondsChange: (ClosedFloatingPointRange<Float>) -> Unit,
    onRangeSecondsFinished: () -> Unit,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
) {
    val colors = MyukoTheme.colorScheme
    // Guarantees a non-empty scale: the end is at least 1 and the start is at most end − 1. For
    // example, a scale of 0..0 becomes 0..1, while 1140..1440 stays unchanged.
    val sliderEnd = sliderScaleSeconds.last.coerceAtLeast(1)
    val sliderStart = sliderScaleSeconds.first.coerceIn(0, sliderEnd - 1)
    val sliderEndFloat = sliderEnd.toFloat()
    val sliderStartFloat = sliderStart.toFloat()
    // The range is clamped into the scale only for the slider. For example, a draft of
    // 1100f..1400f on a 1140..1440 scale is drawn as 1140f..1400f, while the text labels still
    // show 1100.
    val sliderRangeSeconds = rangeSeconds.start.coerceIn(sliderStartFloat, sliderEndFloat)..
        rangeSeconds.endInclusive.coerceIn(sliderStartFloat, sliderEndFloat)
    // Uses the same unknown-duration rule as elsewhere: 0 or less becomes null for
    // formatDurationMs.
    val durationMs = durationMillis.takeIf { it > 0 }
    // Becomes the slider's state description, so screen readers hear the scale bounds rather than
    // the selected values.
    val sliderScaleRange = "刻度 ${formatDurationMs(sliderStart * 1_000L, durationMs)}-${formatDurationMs(sliderEnd * 1_000L, durationMs)}"
    // Seconds are converted to milliseconds as Int times Long, which yields a Long, so large
    // values do not overflow Int.
    val rangeLabel = "${formatDurationMs(startSeconds * 1_000L, durationMs)}-${formatDurationMs(endSeconds * 1_000L, durationMs)}"
    val rangeTextStyle = MyukoTheme.typography.labelLarge.copy(
        lineHeight = 16.sp,
        lineHeightStyle = SkipRangeLineHeightStyle,
    )
    // 按可能出现的最宽区间文字量出最小宽度；时长格式超过 MM:SS 时按 HH:MM:SS 计。
    val rangeTextMeasurer = rememberTextMeasurer()
    // The length of the formatted zero picks the template: anything longer than five characters is
    // treated as the hours form. Only the character count of the template matters for the
    // measurement below.
    val widestRangeLabel = if (formatDurationMs(0L, durationMs).length > 5) {
        "00:00:00-00:00:00"
    } else {
        "00:00-00:00"
    }
    // Measures the template in pixels and converts the width to dp with the current density. It
    // serves as the label's minimum width, so the slider's width does not shift as the digits
    // change.
    val rangeColumnMinWidth = LocalDensity.current.run {
        rangeTextMeasurer.measure(
            text = widestRangeLabel,
            style = rangeTextStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width.toDp()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
    ) {
        // The title, slider and range label share one row, and the slider box takes the remaining
        // width through weight(1f).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "$title 设置行" },
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.padding(vertical = MyukoTheme.paddings.huge),
                color = colors.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium.copy(
                    lineHeight = 20.sp,
                    lineHeightStyle = SkipRangeLineHeightStyle,
                ),
            )
            // mergeDescendants folds both slider layers into one accessible node, with a
            // title-based description and the scale as its state. minimumInteractiveComponentSize
            // keeps at least the minimum touch size.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = true) {
                        contentDescription = "$title 范围"
                        stateDescription = sliderScaleRange
                    }
                    .minimumInteractiveComponentSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The drawing layer receives the same clamped range and bounds as the interaction
                // layer below, so what is drawn matches what is dragged.
                SkipRangeSlider(
                    range = sliderRangeSeconds,
                    enabled = true,
                    rangeStart = sliderEnd,
                    rangeEnd = sliderStart,
                    activeColor = colors.brandColor.copy(alpha = 0.36f),
                    trackColor = colors.componentBorder,
                    tickColor = colors.brandColor,
                    modifier = Modifier.fillMaxWidth(),
                )
                // matchParentSize lays the input layer exactly over the drawn slider.
                // onValueChange updates the draft, and onValueChangeFinished commits it through
                // the caller.
                SkipRangeSliderInteraction(
                    range = sliderRangeSeconds,
                    enabled = true,
                    rangeStart = sliderEnd,
                    rangeEnd = sliderStart,
                    onValueChange = onRangeSecondsChange,
                    onValueChangeFinished = onRangeSecondsFinished,
                    modifier = Modifier.matchParentSize(),
                )
            }
            // The label is end-aligned, kept on one line and at least as wide as the measured
            // template.
            Text(
                text = rangeLabel,
                modifier = Modifier
                    .widthIn(min = rangeColumnMinWidth)
                    .semantics { contentDescription = "$title 区间" },
                color = colors.textAndIconColorPrimary,
                textAlign = TextAlign.End,
                softWrap = false,
                maxLines = 1,
                style = rangeTextStyle,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "开始时间：${formatDurationMs(startSeconds * 1_000L, durationMs)}",
                color = colors.textAndIconColorPrimary,
                style = MyukoTheme.typography.labelLarge.copy(lineHeight = 16.sp),
            )
            Text(
                text = "结束时间：${formatDurationMs(endSeconds * 1_000L, durationMs)}",
                color = colors.textAndIconColorPrimary,
                style = MyukoTheme.typography.labelLarge.copy(lineHeight = 16.sp),
            )
        }
        // The length of the selected range, never negative; for example, 85..175 gives 90 s,
        // passed as 90_000 ms. No duration is passed to the formatter here.
        val durationText = formatDurationMs((endSeconds - startSeconds).coerceAtLeast(0) * 1_000L)
        Text(
            text = "当前时长：${durationText}/最长05:00",
            color = colors.textAndIconColorSecondary,
            style = MyukoTheme.typography.labelLarge.copy(lineHeight = 16.sp),
        )
        // "片头时长" and "片尾时长" become "片头" and "片尾" for the button labels. The buttons are enabled
        // only when the duration is known, the same condition emitLocateUpdate checks before
        // sending.
        SkipLocateButtonRow(
            pointName = title.removeSuffix("时长"),
            isEnabled = durationMillis > 0L,
            onLocateStart = onLocateStart,
            onLocateEnd = onLocateEnd,
            modifier = Modifier.padding(bottom = MyukoTheme.paddings.medium),
        )
    }
}

/**
 * Puts the icon and title on the left and the tier selector on the right. FlowRow with
 * SpaceBetween pushes the two apart, and when the width cannot fit both it wraps the selector to a
 * second line with extraSmall spacing.
 */
@Composable
private fun VerticalSpeedSettingsRow(
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val paddings = MyukoTheme.paddings
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = "倍速设置行" }
            .padding(vertical = paddings.extraLarge),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(paddings.extraSmall),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.padding(start = paddings.huge),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = AppIcons.PlaySpeed,
                contentDescription = null,
                modifier = Modifier.size(paddings.huge),
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
            Spacer(Modifier.width(paddings.medium))
            Text(
                text = "倍速",
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
        }
        // height receives paddings.medium, which SegmentedSelector splits evenly into top and
        // bottom padding.
        SegmentedSelector(
            options = InlineSpeedOptions.map { it.label },
            selectedIndex = selectedIndex,
            onSelect = onSelect,
            modifier = Modifier
                .padding(end = paddings.huge)
                .semantics { contentDescription = "倍速选项" },
            height = paddings.medium,
            segmentPadding = paddings.extraSmall,
            singleLine = true,
        )
    }
}

/** 把当前播放位置定位为跳过区间的某个端点；时长未知时不发出更新。 */
private fun emitLocateUpdate(
    point: SkipConfigurationPoint,
    positionMillis: Long,
    durationMillis: Long,
    onSkipConfigurationUpdate: (SkipConfigurationUpdate) -> Unit,
) {
    // With an unknown duration nothing is sent; the locate buttons are also disabled in that case.
    if (durationMillis <= 0L) return
    // Converts to whole seconds by truncation; for example, 1_439_900 ms gives 1439.
    val durationSeconds = durationMillis / 1_000L
    // The position is truncated to seconds and clamped into 0..duration. For example, a position
    // of 1_441_000 ms with a 1439 s duration gives 1439, and a negative position gives 0.
    onSkipConfigurationUpdate(
        SkipConfigurationUpdate.Locate(
            point,
            (positionMillis / 1_000L).coerceIn(0L, durationSeconds).toInt(),
            durationSeconds.toInt(),
        ),
    )
}

/**
 * 内联速度行的档位集合，由 [canonicalPlaybackSpeedTiers] 生成。
 */
private val InlineSpeedOptions = canonicalPlaybackSpeedTiers.map { tier ->
    SpeedUiModel(
        label = inlineSpeedLabel(tier),
        value = tier,
    )
}

/**
 * 内联速度档位的标签：把整数倍速写成 `"2x"`，非整数倍速保留小数展示。
 *
 * 文件级私有：仅本面板的 [InlineSpeedOptions] 使用。
 */
private fun inlineSpeedLabel(speed: Float): String =
    if (speed % 1f == 0f) "${speed.toInt()}x" else "${speed}x"

/**
 * 画面模式状态文案：切换中返回「切换中…」，否则为 [renderModeChoiceLabel]。
 */
internal fun renderModeStateText(
    choice: RenderModeChoice,
    renderModeFlag: Boolean?,
    switching: Boolean,
): String {
    // Switching takes priority, so the choice and the flag are ignored while a switch is in
    // progress.
    if (switching) return "切换中…"
    return renderModeChoiceLabel(choice, renderModeFlag)
}

/** 竖屏片头滑块刻度：从 0 到 max(300 秒, 片头结束)，且不超过时长；时长未知时为 0..300。 */
internal fun verticalIntroSliderScale(
    introEndSeconds: Int,
    durationSeconds: Int,
): IntRange {
    // An unknown duration falls back to a fixed 0..300 second scale.
    if (durationSeconds <= 0) return 0..300
    // The scale reaches at least 300 s, or further to include the intro end, but never past the
    // duration. With a 1440 s video, an intro end of 90 gives 0..300 and 420 gives 0..420; a 200 s
    // video gives 0..200.
    val end = maxOf(300, introEndSeconds).coerceAtMost(durationSeconds)
    return 0..end
}

/** 竖屏片尾滑块刻度：覆盖结尾前 max(300 秒, 片尾开始距结尾) 秒，且不超过时长；时长未知时为 0..300。 */
internal fun verticalOutroSliderScale(
    outroStartSecondsBeforeEnd: Int,
    durationSeconds: Int,
): IntRange {
    // Uses the same fallback as the intro scale, so an unknown duration shows 0..300.
    if (durationSeconds <= 0) return 0..300
    // The window is at least 300 s, widened to cover the outro start distance, and capped at the
    // duration so the scale never starts below 0.
    val window = maxOf(300, outroStartSecondsBeforeEnd).coerceAtMost(durationSeconds)
    // The scale is in absolute seconds and ends at the duration. For a 1440 s video, an outro
    // start of 120 s gives 1140..1440 and 500 s gives 940..1440; a 200 s video gives 0..200.
    return (durationSeconds - window)..durationSeconds
}

/**
 * 分段选择：等宽分段排成一行，选中段用品牌色底，点击回传下标。[height] 与 [segmentPadding]
 * 是每段文字的上下、左右留白；[singleLine] 时文字不换行。
 */
@Composable
private fun SegmentedSelector(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp,
    segmentPadding: Dp,
    singleLine: Boolean = false,
) {
    val colors = MyukoTheme.colorScheme
    // The container clips to the small shape and paints the secondary container color; the
    // selected segment paints the brand color on top of it.
    Row(
        modifier = modifier
            .clip(MyukoTheme.shapes.small)
            .background(colors.bgColorSecondaryContainer),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Segments are laid out in options order. A selectedIndex outside the list, such as -1,
        // highlights none of them.
        options.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // Every tap calls onSelect, even on the selected segment, since there is no
            // already-selected check here as the render-mode and audio options have. Feedback
            // comes only from the indication supplied by LocalFocusRingOnlyIndication, with a null
            // interactionSource. Horizontal padding is segmentPadding plus paddings.small, and
            // vertical padding is half of height on each side.
            Text(
                text = label,
                modifier = Modifier
                    .clip(MyukoTheme.shapes.small)
                    .background(if (selected) colors.brandColor else Color.Transparent)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = { onSelect(index) },
                    )
                    .padding(horizontal = segmentPadding + MyukoTheme.paddings.small, vertical = height / 2),
                color = if (selected) colors.textAndIconColorAnti else colors.textAndIconColorPrimary,
                maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                softWrap = !singleLine,
                style = MyukoTheme.typography.labelLarge,
            )
        }
    }
}
