package com.yy.myuko.shared.presentation.res.icon.dynamic

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import kotlinx.serialization.Serializable

/** Colours of a dynamic icon component; a null colour falls back to the theme's. */
@Serializable
data class DynamicIconProps(
    @Serializable(with = ColorSerializer::class)
    val mainColor: Color? = null,
    @Serializable(with = ColorSerializer::class)
    val secondColor: Color? = null,
    @Serializable(with = ColorSerializer::class)
    val thirdColor: Color? = null,
) : ComponentProperties
