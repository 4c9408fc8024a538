/*
 * Carries a banner indicator's settings as component properties: a current and a default color,
 * read through ColorSerializer, plus dot size and spacing, read through DpSerializer.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import com.yy.myuko.feature.dynamiclayout.parser.DpSerializer
import kotlinx.serialization.Serializable

/**
 * Missing colors fall back to Color.Unspecified, but dotSize and space have no defaults, so
 * decoding fails when either is absent.
 */
@Serializable
data class HomeIndicatorProperties(
    @Serializable(with = ColorSerializer::class)
    val currentColor: Color = Color.Unspecified,
    @Serializable(with = ColorSerializer::class)
    val defaultColor: Color = Color.Unspecified,
    @Serializable(with = DpSerializer::class)
    val dotSize: Dp,
    @Serializable(with = DpSerializer::class)
    val space: Dp,
) : ComponentProperties
