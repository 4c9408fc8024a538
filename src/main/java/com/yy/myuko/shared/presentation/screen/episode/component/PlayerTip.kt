/*
 * One player tip: its text, position and duration, optional action, close and shown callbacks, and
 * compact or two-line text variants.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Immutable

@Immutable
data class PlayerTip(
    val id: Long,
    val text: String,
    val position: PlayerTipPosition,
    val durationMs: Long,
    val actionLabel: String?,
    val onAction: (() -> Unit)?,
    val onClose: (() -> Unit)?,
    val onShown: (() -> Unit)?,
    val compactText: String?,
    val twoLine: PlayerTipTwoLine?,
    val wrapText: Boolean,
)
