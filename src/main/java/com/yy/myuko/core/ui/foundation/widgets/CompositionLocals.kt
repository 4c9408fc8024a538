package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Whether loading animations (shimmers, spinners) may run; off to save work. */
val LocalLoadingAnimationsEnabled = compositionLocalOf { true }

/** A counter raised when failed images should try again; readers reload on change. */
val LocalImageRetrySignal = compositionLocalOf { 0 }

/** Image shown in place of a cover that has none; null shows the placeholder. */
val LocalFallbackCoverImageUrl = compositionLocalOf<String?> { null }

/** Vertical blank space of [height]. */
@Composable
fun VerticalSpacer(height: Dp) = Spacer(Modifier.height(height))
