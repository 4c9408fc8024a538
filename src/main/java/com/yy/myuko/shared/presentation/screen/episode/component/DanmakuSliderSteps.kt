/*
 * Pairs danmaku display tier values with their labels as slider steps, and maps a slider index
 * back into a copy of DanmakuConfig. zip stops at the shorter list, so a tier list and its labels
 * must be the same length or the extra values or labels are dropped. Every index setter clamps its
 * index, so an index below zero gives the first step and one past the end gives the last.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.ui.unit.sp
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuDisplayTiers

/**
 * With four labels, at most four display area steps exist, whatever the length of the tier list.
 */
internal val danmakuDisplayAreaSteps: List<DanmakuSliderStep> =
    DanmakuDisplayTiers.displayArea.zip(listOf("1/4屏", "半屏", "3/4屏", "满屏")) { v, l -> DanmakuSliderStep(v, l) }

/**
 * The label is the value times 100, cut off toward zero: 0.75 gives "75%" and 0.555 gives "55%".
 */
internal val danmakuOpacitySteps: List<DanmakuSliderStep> =
    DanmakuDisplayTiers.opacity.map { DanmakuSliderStep(it, "${(it * 100).toInt()}%") }

internal val danmakuFontSizeSteps: List<DanmakuSliderStep> =
    DanmakuDisplayTiers.fontSizeSp.zip(listOf("极小", "较小", "标准", "较大", "极大")) { v, l -> DanmakuSliderStep(v, l) }

internal val danmakuSpeedSteps: List<DanmakuSliderStep> =
    DanmakuDisplayTiers.speedDpPerSecond.zip(listOf("极慢", "较慢", "标准", "较快", "极快")) { v, l -> DanmakuSliderStep(v, l) }

/** Index of the step whose value is nearest [value]. */
internal fun List<DanmakuSliderStep>.findClosestStepIndex(value: Float): Int =
    DanmakuDisplayTiers.closestIndex(map { it.value }, value)

/**
 * For example, index -1 picks step 0 and index 10 picks the last step.
 */
internal fun DanmakuConfig.withDisplayArea(index: Int): DanmakuConfig =
    copy(displayArea = danmakuDisplayAreaSteps[index.coerceIn(danmakuDisplayAreaSteps.indices)].value)

internal fun DanmakuConfig.withOpacity(index: Int): DanmakuConfig =
    copy(style = style.copy(alpha = danmakuOpacitySteps[index.coerceIn(danmakuOpacitySteps.indices)].value))

/**
 * The step value is a plain number and becomes the style's font size in sp; the other style fields
 * are kept.
 */
internal fun DanmakuConfig.withFontSize(index: Int): DanmakuConfig =
    copy(style = style.copy(fontSize = danmakuFontSizeSteps[index.coerceIn(danmakuFontSizeSteps.indices)].value.sp))

internal fun DanmakuConfig.withSpeed(index: Int): DanmakuConfig =
    copy(speed = danmakuSpeedSteps[index.coerceIn(danmakuSpeedSteps.indices)].value)
