package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import kotlinx.serialization.Serializable

/**
 * This class represents the properties for a rank title in the dynamic layout system.
 * It contains an optional line color, the title text and an optional icon.
 */
@Serializable
data class RankTitleProperties(
    @Serializable(with = ColorSerializer::class)
    val lineColor: Color? = null,
    val text: String,
    val icon: String? = null
) : ComponentProperties
