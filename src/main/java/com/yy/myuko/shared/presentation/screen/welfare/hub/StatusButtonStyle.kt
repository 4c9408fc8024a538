/*
 * Groups a status button's label, background and text colours, and enabled flag into one value.
 */
package com.yy.myuko.shared.presentation.screen.welfare.hub

import androidx.compose.ui.graphics.Color

internal data class StatusButtonStyle(
    val text: String,
    val bgColor: Color,
    val textColor: Color,
    val enabled: Boolean
)
