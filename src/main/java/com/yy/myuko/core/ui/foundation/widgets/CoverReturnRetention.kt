package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The default is false, so covers are not retained unless an ancestor provides true.
 */
val LocalRetainShownCovers: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
