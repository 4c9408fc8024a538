/*
 * Holds the styling of a tab-row node in a form that can be serialized into the node's JSON.
 * Colors and Dp use custom serializers, and the defaults null and Dp.Unspecified apply to any
 * field that is not set.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import com.yy.myuko.feature.dynamiclayout.parser.DpSerializer

import kotlinx.serialization.Serializable

/**
 * The tailer is a whole nested ComponentNode, serialized inside this object.
 */
@Serializable
data class ChannelTabRowProperties(
    @Serializable(with = ColorSerializer::class)
    val selectedColor: Color? = null,
    @Serializable(with = ColorSerializer::class)
    val unselectedColor: Color? = null,
    @Serializable(with = DpSerializer::class)
    val underlineHeight: Dp = Dp.Unspecified,
    val tailer: ComponentNode? = null
) : ComponentProperties
