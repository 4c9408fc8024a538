/*
 * Builds the landscape danmaku settings side sheet for the episode player, which switches between
 * the settings list, a full-screen blocked-words editor and an in-sheet blocked-authors list.
 * DanmakuSettingsPanel keeps two local flags that decide which of these views is composed.
 * LandscapeDanmakuSettingsContent turns the incoming DanmakuConfig into slider positions and sends
 * each edit upward through onUpdateConfig. It also holds a local copy of the config so that edits
 * stack up before the caller passes a new one back. Blocked authors are refreshed once each time
 * the panel enters composition, and the caller is told the blocked-words editor is hidden when the
 * panel leaves.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.core.ui.foundation.theme.PaddingDefaults
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowLeft
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.res.icon.PlayClearRestore
import com.yy.myuko.shared.presentation.res.icon.PlayDanmakuSet
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuPreventOverlapRow
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSettingSwitch
import com.yy.myuko.shared.presentation.screen.episode.component.FullscreenDanmakuBlockedWordsContent
import com.yy.myuko.shared.presentation.screen.episode.component.PausePlaybackWhileVisible
import com.yy.myuko.shared.presentation.screen.episode.component.SteppedSlider
import com.yy.myuko.shared.presentation.screen.episode.component.SteppedSliderDefaults
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuDisplayAreaSteps
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuFontSizeSteps
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuOpacitySteps
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuSpeedSteps
import com.yy.myuko.shared.presentation.screen.episode.component.findClosestStepIndex
import com.yy.myuko.shared.presentation.screen.episode.component.withDisplayArea
import com.yy.myuko.shared.presentation.screen.episode.component.withFontSize
import com.yy.myuko.shared.presentation.screen.episode.component.withOpacity
import com.yy.myuko.shared.presentation.screen.episode.component.withSpeed
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuBlockedAuthorsContent
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuBlockedAuthorsEntryRow
import com.yy.myuko.shared.presentation.screen.episode.danmaku.filter.DanmakuTypeBlockRow
import com.yy.myuko.shared.presentation.screen.episode.mapper.defaultEngineDanmakuConfig
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuBlockedWordAddConfirmation

import org.openani.mediamp.MediampPlayer

/**
 * Entry point of the panel. The two remembered flags choose the view: the blocked-words editor
 * replaces the whole side sheet, the blocked-authors list replaces only the sheet's content, and
 * otherwise the settings list shows. Blocked-word and blocked-author data only pass through to the
 * child views; this function adds no filtering of its own.
 */
@Composable
fun DanmakuSettingsPanel(
    onDismissRequest: () -> Unit,
    config: DanmakuConfig,
    onUpdateConfig: (DanmakuConfig) -> Unit,
    playerState: MediampPlayer,
    blockedWords: List<String>,
    blockedWordsEnabled: Boolean,
    confirmation: DanmakuBlockedWordAddConfirmation?,
    onBlockedWordsVisibilityChange: (Boolean) -> Unit,
    onBlockedWordsEnabledChange: (Boolean) -> Unit,
    onAddBlockedWord: (String) -> Unit,
    onRemoveBlockedWord: (String) -> Unit,
    block: DanmakuTypeBlock = DanmakuTypeBlock(),
    onBlockedTypeChange: (DanmakuBlockType, Boolean) -> Unit = { _, _ -> },
    blockedAuthors: List<BlockedAuthorEntry> = emptyList(),
    onRefreshBlockedAuthors: () -> Unit = {},
    onRemoveBlockedAuthor: (String) -> Unit = {},
    onResetDefaults: () -> Unit = {},
) {
    // Kept only in local remembered state, so both flags start false again each time the panel is
    // composed anew. The caller learns about the blocked-words flag only through
    // onBlockedWordsVisibilityChange.
    var blockedWordsFullscreenVisible by remember { mutableStateOf(false) }
    // Never reported to the caller, unlike the blocked-words flag; opening and closing the authors
    // list is purely local.
    var blockedAuthorsFullscreenVisible by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the one-shot effect below call whichever refresh lambda the latest
    // recomposition passed, not the one captured on first composition.
    val currentOnRefreshBlockedAuthors by rememberUpdatedState(onRefreshBlockedAuthors)
    // Keyed on Unit, so it runs once per entry into composition and is not repeated by
    // recompositions; the blocked-author count shown in the list is refreshed each time the panel
    // opens.
    LaunchedEffect(Unit) { currentOnRefreshBlockedAuthors() }
    // Same pattern as the refresh above, so the dispose handler calls the newest visibility
    // callback.
    val currentOnBlockedWordsVisibilityChange by rememberUpdatedState(onBlockedWordsVisibilityChange)
    // If the panel leaves composition while the blocked-words editor is open, onBack never runs;
    // this handler still reports false so the caller is not left thinking the editor is visible.
    // It also fires when the editor was never opened.
    DisposableEffect(Unit) {
        onDispose { currentOnBlockedWordsVisibilityChange(false) }
    }
    // Bound only to the blocked-words flag, so opening the blocked-authors list does not go
    // through this call.
    PausePlaybackWhileVisible(
        visible = blockedWordsFullscreenVisible,
        playerState = playerState,
    )

    // Composed outside SideSheetLayout, so while this editor shows, the sheet's onDismissRequest
    // is not in the tree; leaving it goes through onBack.
    if (blockedWordsFullscreenVisible) {
        OnDarkSurface {
            FullscreenDanmakuBlockedWordsContent(
                blockedWords = blockedWords,
                addSuccessConfirmation = confirmation,
                onAddBlockedWord = onAddBlockedWord,
                onRemoveBlockedWord = onRemoveBlockedWord,
                onBack = {
                    blockedWordsFullscreenVisible = false
                    onBlockedWordsVisibilityChange(false)
                },
            )
        }
    } else {
        // Dismissing the sheet goes straight to the caller; the local flags are not reset here.
        SideSheetLayout(onDismissRequest = onDismissRequest) {
            OnDarkSurface {
                // This list stays inside the sheet, and its close action only clears the local
                // flag, returning to the settings content.
                if (blockedAuthorsFullscreenVisible) {
                    DanmakuBlockedAuthorsContent(
                        entries = blockedAuthors,
                        onUnblock = onRemoveBlockedAuthor,
                        onClose = { blockedAuthorsFullscreenVisible = false },
                        closeIcon = AppIcons.arrowLeft,
                        closeDescription = "返回弹幕设置",
                        modifier = Modifier
                            .padding(top = MyukoTheme.paddings.extraColossal)
                            .padding(
                                start = MyukoTheme.paddings.extraColossal * 3 + MyukoTheme.paddings.extraMassive,
                                end = MyukoTheme.paddings.extraColossal + MyukoTheme.paddings.colossal,
                            )
                            .widthIn(max = 640.dp),
                        closeAtStart = true,
                        titleStyle = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
                    )
                } else {
                    // The count fields are list sizes, e.g. three blocked words give
                    // blockedWordCount 3. Opening the blocked-words editor both sets the local
                    // flag and reports true to the caller, mirroring onBack.
                    LandscapeDanmakuSettingsContent(
                        config = config,
                        blockedWordCount = blockedWords.size,
                        blockedWordsEnabled = blockedWordsEnabled,
                        onUpdateConfig = onUpdateConfig,
                        onBlockedWordsEnabledChange = onBlockedWordsEnabledChange,
                        onManageBlockedWords = {
                            blockedWordsFullscreenVisible = true
                            onBlockedWordsVisibilityChange(true)
                        },
                        modifier = Modifier,
                        block = block,
                        onBlockedTypeChange = onBlockedTypeChange,
                        blockedAuthorCount = blockedAuthors.size,
                        onManageBlockedAuthors = { blockedAuthorsFullscreenVisible = true },
                        onResetDefaults = onResetDefaults,
                    )
                }
            }
        }
    }
}

/** 弹幕设置面板标题行：「弹幕设置」+「恢复默认设置」 */
@Composable
private fun DanmakuSettingsTitleRow(
    onResetDefaults: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // SpaceBetween pushes the reset action to the far end, with the icon and title grouped at the
    // start.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = AppIcons.PlayDanmakuSet,
                contentDescription = null,
                modifier = Modifier.size(MyukoTheme.paddings.huge),
                tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
            Text(
                text = "弹幕设置",
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                style = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
            )
        }
        // The whole inner row is the click target, so tapping either the restore icon or its label
        // calls onResetDefaults.
        Row(
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onResetDefaults,
            ),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = AppIcons.PlayClearRestore,
                contentDescription = null,
                modifier = Modifier.size(MyukoTheme.paddings.large),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
            Text(
                text = "恢复默认设置",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge.copy(lineHeight = 16.sp),
            )
        }
    }
}

/**
 * Shows the blocked-words switch with its hint and a row that opens the word manager; it holds no
 * state and only forwards the switch value and the manage tap.
 */
@Composable
fun LandscapeBlockedWordsSettings(
    blockedWordsEnabled: Boolean,
    blockedWordCount: Int,
    onCheckedChange: (Boolean) -> Unit,
    onManage: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "启用屏蔽词",
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    style = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
                )
                DanmakuSettingSwitch(
                    checked = blockedWordsEnabled,
                    onCheckedChange = onCheckedChange,
                )
            }
            Text(
                text = "开启后，包含屏蔽词的弹幕将不会显示",
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelLarge.copy(lineHeight = 16.sp),
            )
        }
        // The full-width row is clickable, so a tap anywhere on the title, count or arrow calls
        // onManage.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onManage,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title whatever width is left and ellipsizes it, so the count
            // text, which does not wrap, stays whole.
            Text(
                text = "管理屏蔽词",
                modifier = Modifier.weight(1f),
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style =
                    MyukoTheme.typography.bodySmall.copy(
                        letterSpacing = TextUnit(
                            0.26f,
                            TextUnitType.Sp,
                        ),
                        lineHeight = 20.sp,
                    ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(
                Modifier.width(LandscapeBlockedWordsTitleCountGap),
            )
            // The count is shown exactly as given against a fixed 100; for example 7 renders as
            // "已添加 7/100". No clamping happens here.
            Text(
                text = "已添加 $blockedWordCount/100",
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                style =
                    MyukoTheme.typography.bodySmall.copy(
                        letterSpacing = TextUnit(
                            0.26f,
                            TextUnitType.Sp,
                        ),
                        lineHeight = 20.sp,
                    ),
                maxLines = 1,
                softWrap = false,
            )
            Icon(
                imageVector = AppIcons.ArrowRight,
                contentDescription = null,
                modifier = Modifier.size(MyukoTheme.paddings.huge),
                tint = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
    }
}

/**
 * Renders the settings column. The sliders read pendingConfig, not config, so each edit shows at
 * once and later edits build on earlier ones even before the caller sends the updated config back.
 */
@Composable
fun LandscapeDanmakuSettingsContent(
    config: DanmakuConfig,
    blockedWordCount: Int,
    blockedWordsEnabled: Boolean,
    onUpdateConfig: (DanmakuConfig) -> Unit,
    onBlockedWordsEnabledChange: (Boolean) -> Unit,
    onManageBlockedWords: () -> Unit,
    modifier: Modifier = Modifier,
    block: DanmakuTypeBlock = DanmakuTypeBlock(),
    onBlockedTypeChange: (DanmakuBlockType, Boolean) -> Unit = { _, _ -> },
    blockedAuthorCount: Int = 0,
    onManageBlockedAuthors: () -> Unit = {},
    onResetDefaults: () -> Unit = {},
) {
    val startPadding = MyukoTheme.paddings.extraColossal * 3 + MyukoTheme.paddings.extraMassive
    val endPadding = MyukoTheme.paddings.extraColossal + MyukoTheme.paddings.colossal
    // Local working copy that every edit is applied to and every slider reads from.
    var pendingConfig by remember { mutableStateOf(config) }
    // Last config received from the caller, used only to notice when the caller sends something
    // new.
    var lastConfig by remember { mutableStateOf(config) }
    // Runs during composition: when the caller's config differs from the last one seen, it
    // overwrites pendingConfig, so outside changes win over local edits. If the caller keeps
    // passing an equal config, pendingConfig keeps the local edits.
    if (config != lastConfig) {
        lastConfig = config
        pendingConfig = config
    }
    // Updating pendingConfig before calling the caller lets chained edits stack up. For example,
    // an opacity change followed by a font-size change, both before the caller recomposes, sends a
    // second config that still carries the new opacity.
    val applyConfig: (DanmakuConfig) -> Unit = { newConfig ->
        pendingConfig = newConfig
        onUpdateConfig(newConfig)
    }
    // Each value is mapped to the nearest step index, so a value that falls between steps still
    // selects a tick; the label shown is that step's label, not the raw value.
    val displayAreaIndex = danmakuDisplayAreaSteps.findClosestStepIndex(
        pendingConfig.displayArea,
    )
    val opacityIndex = danmakuOpacitySteps.findClosestStepIndex(
        pendingConfig.style.alpha,
    )
    val fontSizeIndex = danmakuFontSizeSteps.findClosestStepIndex(
        pendingConfig.style.fontSize.value,
    )
    val speedIndex = danmakuSpeedSteps.findClosestStepIndex(pendingConfig.speed)
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(top = MyukoTheme.paddings.extraGiant)
            .padding(start = startPadding, end = endPadding)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.giant),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reset sets pendingConfig to the default engine config at once and then calls
        // onResetDefaults; it does not go through onUpdateConfig. A later different config from
        // the caller replaces it through the check above.
        DanmakuSettingsTitleRow(onResetDefaults = {
            pendingConfig = defaultEngineDanmakuConfig
            onResetDefaults()
        })

        // Each slider hands the chosen step index to its with* helper on pendingConfig and applies
        // the result through applyConfig.
        LandscapeDanmakuSliderRow(
            title = "显示区域",
            valueLabel = danmakuDisplayAreaSteps[displayAreaIndex].label,
            stepCount = danmakuDisplayAreaSteps.size,
            stepIndex = displayAreaIndex,
            onValueChange = { applyConfig(pendingConfig.withDisplayArea(it)) },
        )
        LandscapeDanmakuSliderRow(
            title = "不透明度",
            valueLabel = danmakuOpacitySteps[opacityIndex].label,
            stepCount = danmakuOpacitySteps.size,
            stepIndex = opacityIndex,
            onValueChange = { applyConfig(pendingConfig.withOpacity(it)) },
        )
        LandscapeDanmakuSliderRow(
            title = "字号",
            valueLabel = danmakuFontSizeSteps[fontSizeIndex].label,
            stepCount = danmakuFontSizeSteps.size,
            stepIndex = fontSizeIndex,
            onValueChange = { applyConfig(pendingConfig.withFontSize(it)) },
        )
        LandscapeDanmakuSliderRow(
            title = "弹幕速度",
            valueLabel = danmakuSpeedSteps[speedIndex].label,
            stepCount = danmakuSpeedSteps.size,
            stepIndex = speedIndex,
            onValueChange = { applyConfig(pendingConfig.withSpeed(it)) },
        )

        // Uses the same local-then-caller path as the sliders, so the switch reflects
        // pendingConfig right away.
        DanmakuPreventOverlapRow(
            checked = pendingConfig.preventOverlap,
            onCheckedChange = { applyConfig(pendingConfig.copy(preventOverlap = it)) },
            labelStyle =
                MyukoTheme.typography.bodySmall.copy(
                    letterSpacing = TextUnit(
                        0.26f,
                        TextUnitType.Sp,
                    ),
                    lineHeight = 20.sp,
                ),
        )

        HorizontalDivider(thickness = 1.dp, color = MyukoTheme.colorScheme.componentStroke)

        // Type blocking bypasses pendingConfig; block and changes go straight to and from the
        // caller.
        DanmakuTypeBlockRow(
            block = block,
            onBlockedTypeChange = onBlockedTypeChange,
            textStyle = MyukoTheme.typography.bodyMedium.copy(lineHeight = 20.sp),
        )

        LandscapeBlockedWordsSettings(
            blockedWordsEnabled = blockedWordsEnabled,
            blockedWordCount = blockedWordCount,
            onCheckedChange = onBlockedWordsEnabledChange,
            onManage = onManageBlockedWords,
        )

        // Shared by the title and count of the blocked-authors row so both use the same letter
        // spacing and line height as the other small labels.
        val smallTextStyle = MyukoTheme.typography.bodySmall.copy(
            letterSpacing = TextUnit(0.26f, TextUnitType.Sp),
            lineHeight = 20.sp,
        )
        // Shows only the count; tapping it calls onManageBlockedAuthors, which the panel uses to
        // swap this column for the authors list.
        DanmakuBlockedAuthorsEntryRow(
            count = blockedAuthorCount,
            onClick = onManageBlockedAuthors,
            titleStyle = smallTextStyle,
            countStyle = smallTextStyle,
            titleColor = MyukoTheme.colorScheme.textAndIconColorSecondary,
            countColor = MyukoTheme.colorScheme.textAndIconColorSecondary,
        )
    }
}

/**
 * One slider line: the title on the left, the stepped slider taking the remaining width, and the
 * current step's label on the right.
 */
@Composable
private fun LandscapeDanmakuSliderRow(
    title: String,
    valueLabel: String,
    stepCount: Int,
    stepIndex: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style =
                MyukoTheme.typography.bodySmall.copy(
                    letterSpacing = TextUnit(
                        0.26f,
                        TextUnitType.Sp,
                    ),
                    lineHeight = 20.sp,
                ),
        )
        // Works in step indices only: stepIndex positions the thumb, and a new index is passed
        // unchanged to onValueChange.
        SteppedSlider(
            stepCount = stepCount,
            index = stepIndex,
            onIndexChange = onValueChange,
            colors = SteppedSliderDefaults.darkColors(),
            modifier = Modifier.weight(1f),
            tickHitSize = MyukoTheme.paddings.huge,
        )
        Text(
            text = valueLabel,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style =
                MyukoTheme.typography.bodySmall.copy(
                    letterSpacing = TextUnit(
                        0.26f,
                        TextUnitType.Sp,
                    ),
                    lineHeight = 20.sp,
                ),
        )
    }
}

/**
 * Gap between the blocked-words manage title and its count text.
 */
private val LandscapeBlockedWordsTitleCountGap = PaddingDefaults.medium
