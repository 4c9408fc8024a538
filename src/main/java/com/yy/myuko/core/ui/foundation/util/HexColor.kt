package com.yy.myuko.core.ui.foundation.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Parses `#RRGGBB` or `#AARRGGBB` (the `#` optional); anything else gives null.
 */
fun parseHexColor(hex: String?): Color? {
    val digits = hex?.trim()?.removePrefix("#") ?: return null
    val argb = digits.toLongOrNull(16) ?: return null
    return when (digits.length) {
        6 -> Color(0xFF000000 or argb)
        8 -> Color(argb)
        else -> null
    }
}

/** `#AARRGGBB` in upper case. */
fun Color.toHexString(): String = "#" + toArgb().toUInt().toString(16).uppercase().padStart(8, '0')
