/*
 * One auto-quality menu entry: a display label and its selected flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class AutoQualityMenuItem(
    val label: String,
    val selected: Boolean,
)
