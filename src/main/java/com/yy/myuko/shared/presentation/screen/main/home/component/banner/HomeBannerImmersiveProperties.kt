package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import kotlinx.serialization.Serializable

/**
 * The indicator is a whole nested ComponentNode, serialized inside this object; null leaves the
 * banner without an indicator. fadeColor defaults to null.
 */
@Serializable
data class HomeBannerImmersiveProperties(
    val indicator: ComponentNode? = null,
    @Serializable(with = ColorSerializer::class)
    val fadeColor: Color? = null,
) : ComponentProperties
