/*
 * Composable shorthand that calls StatusBarIconsAppearance with true and nothing else.
 */
package com.yy.myuko.core.ui.foundation.effect

import androidx.compose.runtime.Composable

@Composable
fun DarkStatusBarAppearance() {
    StatusBarIconsAppearance(true)
}
