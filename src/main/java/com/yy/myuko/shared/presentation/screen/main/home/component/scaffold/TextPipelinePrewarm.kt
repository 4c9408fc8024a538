package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Warms the text pipeline before the first frame: resolves the default font and lays out one line. */
fun prewarmTextPipeline(fontFamilyResolver: FontFamily.Resolver, density: Density) {
    TextMeasurer(fontFamilyResolver, density, LayoutDirection.Ltr).measure("0123456789 首页")
}
