package com.yy.myuko.shared.presentation.widget.dynamic

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import kotlinx.serialization.Serializable

/**
 * Properties of the gradient background: [mainColor] is the base (null: half-alpha brand colour),
 * and the fade to the page colour ends at [percent] of the height.
 */
@Serializable
data class GradientColorBackgroundProperties(
    @Serializable(with = ColorSerializer::class)
    val mainColor: Color? = null,
    val percent: Float = 1f,
) : ComponentProperties
