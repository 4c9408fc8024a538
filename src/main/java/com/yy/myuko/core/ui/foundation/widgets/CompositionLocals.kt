package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether loading animations (shimmers, spinners) may run; off to save work. */
val LocalLoadingAnimationsEnabled = compositionLocalOf { true }

/** A counter raised when failed images should try again; readers reload on change. */
val LocalImageRetrySignal = compositionLocalOf { 0 }

/** Image shown in place of a cover that has none; null shows the placeholder. */
val LocalFallbackCoverImageUrl = compositionLocalOf<String?> { null }

/** Vertical blank space of [height]. */
@Composable
fun VerticalSpacer(height: Dp) = Spacer(Modifier.height(height))

/** Images load without their fade-in (e.g. while returning to a list). */
val LocalSkipImageFadeIn = compositionLocalOf { false }

/** Whether an image's fade-in also fades its alpha, rather than only its saturation. */
val LocalImageFadeModulateAlpha = compositionLocalOf { true }

/** Whether the placeholder of a missing image shows its label. */
val LocalNoImagePlaceholderLabelEnabled = compositionLocalOf { true }

/** Space kept free at the bottom of a missing image's placeholder (for badges). */
val LocalNoImagePlaceholderBottomInset = compositionLocalOf { 0.dp }
