/*
 * Adds three Rounded icons, each the shared placeholder disc; each distinct name string gets its
 * own cache entry and vector name.
 */
package com.yy.myuko.core.ui.foundation.icons.rounded

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector
import com.yy.myuko.core.ui.foundation.icons.placeholderIcon

val Icons.Rounded.SkipNext: ImageVector get() = placeholderIcon("Rounded.SkipNext")
val Icons.Rounded.SettingsSuggest: ImageVector get() = placeholderIcon("Rounded.SettingsSuggest")
val Icons.Rounded.DisplaySettings: ImageVector get() = placeholderIcon("Rounded.DisplaySettings")
