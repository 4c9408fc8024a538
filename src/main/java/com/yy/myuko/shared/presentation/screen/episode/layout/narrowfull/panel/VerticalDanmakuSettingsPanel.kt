/*
 * Renders a portrait danmaku settings panel as three bottom sheets: the settings list, a
 * blocked-authors list and a blocked-words manager. VerticalDanmakuSettingsPanel keeps two local
 * flags that pick which sheet shows. Dismissing a sub-sheet clears only its own flag, so the user
 * returns to the list and the panel stays open. The list content keeps a local draft of the
 * config, so slider and switch edits show at once while also going out through onUpdateConfig. A
 * changed incoming config replaces the draft, and slider positions come from mapping draft values
 * to step indices, which the with* helpers map back.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.res.icon.PlayClearRestore
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuPreventOverlapRow
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSettingLabelWithHint
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSettingSwitch
import com.yy.myuko.shared.presentation.screen.episode.component.VerticalDanmakuBlockedWordsContent
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuDisplayAreaSteps
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuFontSizeSteps
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuOpacitySteps
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuSpeedSteps
import com.yy.myuko.shared.presentation.screen.episode.component.findClosestStepIndex
import com.yy.myuko.shared.presentation.screen.episode.component.withDisplayArea
import com.yy.myuko.shared.presentation.screen.episode.component.withFontSize
import com.yy.myuko.shared.presentation.screen.episode.component.withOpacity
import com.yy.myuko.shared.presentation.screen.episode.component.withSpeed
import com.yy.myuko.shared.presentation.screen.episode.component.PausePlaybackWhileVisible
import com.yy.myuko.shared.presentation.screen.episode.component.SteppedSlider
import com.yy.myuko.shared.presentation.screen.episode.component.SteppedSliderDefaults
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuBlockedAuthorsContent
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuBlockedAuthorsEntryRow
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuTypeBlockRow
import com.yy.myuko.shared.presentation.screen.episode.mapper.defaultEngineDanmakuConfig
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuBlockedWordAddConfirmation

import org.openani.mediamp.MediampPlayer

/** 竖屏弹幕设置面板。 */
@Composable
fun VerticalDanmakuSettingsPanel(
    visible: Boolean,
    config: DanmakuConfig,
    onUpdateConfig: (DanmakuConfig) -> Unit,
    onDismissRequest: () -> Unit,
    playerState: MediampPlayer,
    blockedWords: List<String>,
    blockedWordsEnabled: Boolean,
    confirmation: DanmakuBlockedWordAddConfirmation?,
    onManageBlockedWords: () -> Unit,
    onBlockedWordsEnabledChange: (Boolean) -> Unit,
    onAddBlockedWord: (String) -> Unit,
    onRemoveBlockedWord: (String) -> Unit,
    modifier: Modifier = Modifier,
    fullscreen: Boolean = false,
    blockType: DanmakuTypeBlock = DanmakuTypeBlock(),
    onBlockTypeChange: (DanmakuBlockType, Boolean) -> Unit = { _, _ -> },
    blockedAuthors: List<BlockedAuthorEntry> = emptyList(),
    onRefreshBlockedAuthors: () -> Unit = {},
    onRemoveBlockedAuthor: (String) -> Unit = {},
    onResetDefaults: () -> Unit = {},
) {
    // Local UI state that swaps the list for the blocked-words sheet; the parent learns of the
    // switch only through onManageBlockedWords.
    var showBlockedWords by remember { mutableStateOf(false) }
    // Keyed on visible, so this runs on first composition and again whenever visibility flips.
    LaunchedEffect(visible) {
        // 关闭设置面板时自动返回设置列表。
        if (!visible) showBlockedWords = false
    }
    // Local flag for the blocked-authors sheet; unlike the words flag, setting it notifies the
    // parent of nothing.
    var showBlockedAuthors by remember { mutableStateOf(false) }
    // 重新打开面板时刷新屏蔽用户列表。
    val currentRefreshBlockedAuthors by rememberUpdatedState(onRefreshBlockedAuthors)
    // The refresh goes through rememberUpdatedState, so the effect always calls the caller's
    // latest lambda while a new lambda instance does not restart it. Only a change of visible
    // restarts it, which means one refresh each time the panel becomes visible, including on first
    // composition if it starts visible.
    LaunchedEffect(visible) {
        if (visible) currentRefreshBlockedAuthors() else showBlockedAuthors = false
    }
    // The condition is true only while the blocked-words sheet is up; the list and the
    // blocked-authors sheet pass false here.
    PausePlaybackWhileVisible(visible && showBlockedWords, playerState)

    // The list sheet hides while either flag is set. Both flags are set only from this list, which
    // disappears once one is set, so in practice a single sheet shows at a time.
    VerticalPanelSheet(
        visible = visible && !showBlockedWords && !showBlockedAuthors,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        fullscreen = fullscreen,
    ) {
        // Only the sizes of the blocked words and authors reach the list. The manage-words click
        // sets the local flag before notifying the parent.
        VerticalDanmakuSettingsPanelContent(
            config = config,
            onUpdateConfig = onUpdateConfig,
            blockedWordCount = blockedWords.size,
            blockedWordsEnabled = blockedWordsEnabled,
            onBlockedWordsEnabledChange = onBlockedWordsEnabledChange,
            onManageBlockedWords = {
                showBlockedWords = true
                onManageBlockedWords()
            },
            blockType = blockType,
            onBlockTypeChange = onBlockTypeChange,
            blockedAuthorCount = blockedAuthors.size,
            onManageBlockedAuthors = { showBlockedAuthors = true },
            onResetDefaults = onResetDefaults,
        )
    }

    // Its dismiss clears only showBlockedAuthors, so the list sheet comes back while the outer
    // visible stays true, and the panel's onDismissRequest is not called.
    VerticalPanelSheet(
        visible = visible && showBlockedAuthors,
        onDismissRequest = { showBlockedAuthors = false },
        modifier = modifier,
        fullscreen = fullscreen,
        containerColor = MyukoTheme.colorScheme.bgColorPage,
        title = {
            Text(
                text = "屏蔽用户",
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium,
            )
        },
    ) {
        // The second padding adds space only at the bottom, since its start, top and end are zero,
        // matching the list column's extra bottom space.
        DanmakuBlockedAuthorsContent(
            entries = blockedAuthors,
            onUnblock = onRemoveBlockedAuthor,
            onClose = { showBlockedAuthors = false },
            closeIcon = AppIcons.closeSmall,
            closeDescription = "关闭屏蔽用户",
            modifier = Modifier.navigationBarsPadding().padding(MyukoTheme.paddings.huge).padding(
                start = 0.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = MyukoTheme.paddings.massive + MyukoTheme.paddings.colossal,
            ),
        )
    }

    // Same pattern as the authors sheet. Dismissing it returns to the list, and the parent's
    // confirmation value is passed through for the add result.
    VerticalPanelSheet(
        visible = visible && showBlockedWords,
        onDismissRequest = { showBlockedWords = false },
        modifier = modifier,
        fullscreen = fullscreen,
        containerColor = MyukoTheme.colorScheme.bgColorPage,
        title = {
            Text(
                text = "管理屏蔽词",
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium,
            )
        },
    ) {
        VerticalDanmakuBlockedWordsContent(
            blockedWords = blockedWords,
            addSuccessConfirmation = confirmation,
            onAddBlockedWord = onAddBlockedWord,
            onRemoveBlockedWord = onRemoveBlockedWord,
            onClose = { showBlockedWords = false },
        )
    }
}

/** 竖屏弹幕设置内容。 */
@Composable
fun VerticalDanmakuSettingsPanelContent(
    config: DanmakuConfig,
    onUpdateConfig: (DanmakuConfig) -> Unit,
    blockedWordCount: Int,
    blockedWordsEnabled: Boolean,
    onBlockedWordsEnabledChange: (Boolean) -> Unit,
    onManageBlockedWords: () -> Unit,
    modifier: Modifier = Modifier,
    blockType: DanmakuTypeBlock = DanmakuTypeBlock(),
    onBlockTypeChange: (DanmakuBlockType, Boolean) -> Unit = { _, _ -> },
    blockedAuthorCount: Int = 0,
    onManageBlockedAuthors: () -> Unit = {},
    onResetDefaults: () -> Unit = {},
) {
    val colorScheme = MyukoTheme.colorScheme
    // 滑条拖动中先更新本地草稿。
    var draftConfig by remember { mutableStateOf(config) }
    // Tracks the last config received from the parent. Comparing against it, rather than against
    // the draft, keeps local edits across recompositions until the parent sends a different value.
    // Example: dragging sets the draft to X and sends X. If the parent echoes X, the draft is set
    // to X again with no visible change. If the parent keeps the old value, config equals
    // lastSyncedConfig and the draft stays at X.
    var lastSyncedConfig by remember { mutableStateOf(config) }
    // This state write happens during composition rather than in an effect, so the rest of this
    // same pass already reads the new draft.
    if (config != lastSyncedConfig) {
        // 外部 config 变化时再同步草稿。
        lastSyncedConfig = config
        draftConfig = config
    }
    // The draft is written first so the sliders and labels reflect the change on the next frame,
    // without waiting for the parent to echo the config back.
    val updateConfig: (DanmakuConfig) -> Unit = { newConfig ->
        draftConfig = newConfig
        onUpdateConfig(newConfig)
    }
    // Indices are recomputed from the draft on every composition. A value lying between steps
    // shows at whichever step findClosestStepIndex returns, and the same index picks the label
    // shown beside the slider.
    val displayAreaIndex = danmakuDisplayAreaSteps.findClosestStepIndex(draftConfig.displayArea)
    val opacityIndex = danmakuOpacitySteps.findClosestStepIndex(draftConfig.style.alpha)
    val fontSizeIndex = danmakuFontSizeSteps.findClosestStepIndex(draftConfig.style.fontSize.value)
    val speedIndex = danmakuSpeedSteps.findClosestStepIndex(draftConfig.speed)

    // The horizontal padding applies on both sides, and the second padding adds extra space only
    // at the bottom.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("VerticalDanmakuSettingsColumn")
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MyukoTheme.paddings.huge)
            .padding(
                start = 0.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = MyukoTheme.paddings.massive + MyukoTheme.paddings.colossal,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "弹幕设置",
                color = colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium, fontSize = 20.sp),
            )
            // The weighted spacer takes all free width, pushing the reset action to the trailing
            // edge.
            Spacer(Modifier.weight(1f))
            // Reset writes defaultEngineDanmakuConfig into the draft but does not call
            // onUpdateConfig; applying the defaults is left to onResetDefaults. lastSyncedConfig
            // is not touched, so the draft holds the defaults until the parent sends a config that
            // differs from the last one received.
            Row(
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = {
                        // 恢复默认时先同步本地草稿。
                        draftConfig = defaultEngineDanmakuConfig
                        onResetDefaults()
                    },
                ),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the text beside it names the action.
                Icon(
                    imageVector = AppIcons.PlayClearRestore,
                    contentDescription = null,
                    modifier = Modifier.size(MyukoTheme.paddings.large),
                    tint = colorScheme.textAndIconColorAverage,
                )
                Text(
                    text = "恢复默认设置",
                    color = colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelLarge.copy(fontSize = 16.sp),
                )
            }
        }
        PanelCardItems {
            item {
                // Each slider builds the next config from draftConfig, not from config.
                // Consecutive steps therefore build on local edits that the parent has not yet
                // echoed back.
                SliderSettingRow(
                    title = "显示区域",
                    valueLabel = danmakuDisplayAreaSteps[displayAreaIndex].label,
                    stepCount = danmakuDisplayAreaSteps.size,
                    index = displayAreaIndex,
                    onIndexChange = { index ->
                        updateConfig(draftConfig.withDisplayArea(index))
                    },
                )
            }
            item {
                // Same draft-based update as the display-area row, here for the style's alpha.
                SliderSettingRow(
                    title = "不透明度",
                    valueLabel = danmakuOpacitySteps[opacityIndex].label,
                    stepCount = danmakuOpacitySteps.size,
                    index = opacityIndex,
                    onIndexChange = { index ->
                        updateConfig(draftConfig.withOpacity(index))
                    },
                )
            }
            item {
                // The font-size row compares against fontSize.value, so only the numeric part of
                // the size is matched to a step.
                SliderSettingRow(
                    title = "字号",
                    valueLabel = danmakuFontSizeSteps[fontSizeIndex].label,
                    stepCount = danmakuFontSizeSteps.size,
                    index = fontSizeIndex,
                    onIndexChange = { index ->
                        updateConfig(draftConfig.withFontSize(index))
                    },
                )
            }
            item {
                // Speed works like the other sliders: the draft value is snapped to a step, and
                // the chosen step is written back through withSpeed.
                SliderSettingRow(
                    title = "弹幕速度",
                    valueLabel = danmakuSpeedSteps[speedIndex].label,
                    stepCount = danmakuSpeedSteps.size,
                    index = speedIndex,
                    onIndexChange = { index ->
                        updateConfig(draftConfig.withSpeed(index))
                    },
                )
            }
            item {
                // The overlap switch also reads from and writes through the draft, so it flips at
                // once, like the sliders.
                val preventOverlap = draftConfig.preventOverlap
                DanmakuPreventOverlapRow(
                    checked = preventOverlap,
                    onCheckedChange = { enabled ->
                        updateConfig(draftConfig.copy(preventOverlap = enabled))
                    },
                    labelStyle = MyukoTheme.typography.bodyMedium.copy(fontSize = 20.sp),
                )
            }
        }
        PanelCardItems {
            item {
                // The type blocks are not drafted; they pass straight through, so this row changes
                // only when the parent supplies a new blockType.
                DanmakuTypeBlockRow(
                    block = blockType,
                    onBlockedTypeChange = onBlockTypeChange,
                    textStyle = MyukoTheme.typography.bodyMedium.copy(fontSize = 20.sp),
                )
            }
            item {
                // Tapping opens the blocked-authors sheet through the callback that sets
                // showBlockedAuthors in the panel.
                DanmakuBlockedAuthorsEntryRow(
                    count = blockedAuthorCount,
                    onClick = onManageBlockedAuthors,
                    titleStyle = MyukoTheme.typography.bodyMedium,
                    countStyle = MyukoTheme.typography.labelLarge,
                )
            }
        }
        PanelCardItems {
            item {
                // The master toggle also holds no local copy; its state is whatever
                // blockedWordsEnabled the caller passes.
                VerticalBlockedWordsToggleRow(
                    enabled = blockedWordsEnabled,
                    onCheckedChange = onBlockedWordsEnabledChange,
                )
            }
            item {
                VerticalBlockedWordsSettingsRow(
                    count = blockedWordCount,
                    onClick = onManageBlockedWords,
                )
            }
        }
    }
}

/**
 * Lays out a title, a slider that takes the remaining width through weight, and the value label.
 * Callers pass stepCount, index and valueLabel from the same step list, so the thumb position and
 * the label agree.
 */
@Composable
private fun SliderSettingRow(
    title: String,
    valueLabel: String,
    stepCount: Int,
    index: Int,
    onIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium.copy(fontSize = 20.sp),
        )
        SteppedSlider(
            stepCount = stepCount,
            index = index,
            onIndexChange = onIndexChange,
            colors = SteppedSliderDefaults.panelColors(),
            modifier = Modifier.weight(1f),
        )
        Text(
            text = valueLabel,
            color = colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.labelLarge.copy(fontSize = 16.sp),
        )
    }
}

/**
 * The whole row is the tap target. The count is shown against a fixed 100 that appears only as
 * text here; nothing in this file enforces that limit.
 */
@Composable
private fun VerticalBlockedWordsSettingsRow(
    count: Int,
    onClick: () -> Unit,
) {
    val colorScheme = MyukoTheme.colorScheme
    Row(
        modifier = Modifier.fillMaxWidth().clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            onClick = onClick,
        ),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "管理屏蔽词",
            color = colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = "已添加 $count/100",
            color = colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.labelLarge,
        )
        Icon(
            imageVector = AppIcons.ArrowRight,
            contentDescription = null,
            modifier = Modifier.size(MyukoTheme.paddings.huge),
            tint = colorScheme.textAndIconColorAverage,
        )
    }
}

/** 启用屏蔽词主开关：左侧"启用屏蔽词"与说明，右侧开关。 */
@Composable
fun VerticalBlockedWordsToggleRow(
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label fills the free width, keeping the switch at the trailing edge however
        // long the hint wraps.
        DanmakuSettingLabelWithHint(
            title = "启用屏蔽词",
            hint = "开启后，含屏蔽词的弹幕不再显示",
            titleStyle = MyukoTheme.typography.bodyMedium.copy(fontSize = 20.sp),
            modifier = Modifier.weight(1f),
        )
        // The switch has no local state, so it flips visually only when the caller passes a new
        // enabled value.
        DanmakuSettingSwitch(checked = enabled, onCheckedChange = onCheckedChange)
    }
}
