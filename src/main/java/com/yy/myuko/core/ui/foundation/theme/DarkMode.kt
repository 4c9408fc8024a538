/*
 * The dark-mode setting is shared as a MutableState, so writers change its value and readers
 * recompose; the resolved mode defaults to Light outside MyukoTheme.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalDarkMode: ProvidableCompositionLocal<MutableState<DarkMode>> = staticCompositionLocalOf {
    mutableStateOf(DarkMode.System)
}
val LocalActualDarkMode: ProvidableCompositionLocal<ActualDarkMode> =
    staticCompositionLocalOf { ActualDarkMode.Light }
